/*
 * Walks the ranking screen through its tabs (players, clans, achievements, units killed, wars,
 * martyrs, world) and waits for each tab's expected text from the server world. A second test
 * covers the placement medal on its own: the first three places get a fixed colour pair and a
 * larger badge. It renders HelyezesErem for several places in a fresh activity and measures each
 * one's height.
 */
package hu.mitedor.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import hu.mitedor.android.ui.HelyezesErem
import hu.mitedor.android.ui.MitedorTheme
import hu.mitedor.android.ui.ermeSzinek
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class RangsorTest : AppTeszt() {
    // 15. RANKING: játékosok, klánok, eredmények, megölt egységek, háborúk, vértanúk, a világ.
    @Test fun rangsorFulei() {
        belep()
        kepernyo(Screen.RANKING)
        varSzovegre("Bator")
        varSzovegre(s(R.string.ip_falu, 1))

        gomb(s(R.string.klanok))
        varSzovegre("Vasfarkasok [VF]")
        varSzovegre(s(R.string.ip_tag, 2))

        gomb(s(R.string.eredmenyek))
        varSzovegre("Bator")
        // The achievement label is formatted with an empty argument and trimmed, leaving only its
        // fixed text to match as a substring.
        varSzovegre(s(R.string.ip_eredmeny, "").trim(), substring = true)

        gomb(s(R.string.megolt_egyseg))
        varSzovegre("Dorottya")

        gomb(s(R.string.haboruk))
        varSzovegre("Hajnali Hollok [HH]")

        gomb(s(R.string.vertanuk))
        varSzovegre(s(R.string.vertanuk_hete))
        varSzovegre(s(R.string.a_te_helyezesed))

        gomb(s(R.string.a_vilag))
        varSzovegre(s(R.string.gazdatlan_falvak))
        // The server world holds 4 players, and the world tab then shows 20.
        assertEquals(4, szerver.vilagon { jatekosok.size })
        varSzovegre("20")
    }

    // A helyezés-érem: az 1–3. hely érem (nagyobb, arany/ezüst/bronz), a többi semleges kisebb ék.
    @Test fun helyezesEremDobogo() {
        // Places 1, 2 and 3 each map to their own fixed colour pair.
        assertEquals(Color(0xFFF0D27A) to Color(0xFFC9A137), ermeSzinek(1))
        assertEquals(Color(0xFFE2E2E2) to Color(0xFFB4B4B4), ermeSzinek(2))
        assertEquals(Color(0xFFE0A97B) to Color(0xFFB6764A), ermeSzinek(3))
        val helyek = listOf(0, 1, 3, 4, 12)
        // Each medal is wrapped in a Box tagged with its place so its height can be read: 30 dp
        // for places 1 to 3 and 26 dp for every other place, 0 included.
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { MitedorTheme { Column { helyek.forEach { Box(Modifier.testTag("erem_$it")) { HelyezesErem(it) } } } } }
        // Waits for the last medal so that all of them are composed before they are measured.
        varTagra("erem_12")
        helyek.forEach { compose.onNodeWithTag("erem_$it").assertHeightIsEqualTo(if (it in 1..3) 30.dp else 26.dp) }
    }
}
