/*
 * Checks the profile screen and the pure helpers behind it. The UI test saves the intro and
 * location texts and checks them in the server world, then opens the statistics tab, where the
 * server's stats feed the win rate and the last seven days of the point chart, and then the
 * achievements tab. The second test pins the numbers produced by romai, kovetkezoFokozat,
 * gyozelmiArany, jatszottNapok, xPos and yPos.
 */
package hu.mitedor.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import hu.mitedor.android.ui.gyozelmiArany
import hu.mitedor.android.ui.jatszottNapok
import hu.mitedor.android.ui.kovetkezoFokozat
import hu.mitedor.android.ui.romai
import hu.mitedor.android.ui.xPos
import hu.mitedor.android.ui.yPos
import hu.mitedor.core.model.Achievement
import hu.mitedor.core.model.AchievementTier
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfilTest : AppTeszt() {
    // 32. PROFILE: áttekintés és mentés, statisztika a pontgrafikonnal, eredmények.
    @Test fun attekintesStatisztikaEredmenyek() {
        szerver.vilagon { jatekos(nev)!!.stat.putAll(mapOf("buildings_built" to 12, "attacks_sent" to 9, "attacks_won" to 7)) }
        belep()
        kepernyo(Screen.PROFILE)
        varSzovegre("${s(R.string.vilag)}: w1 · ${s(R.string.profil_jatekban, 0)}")
        compose.onNode(hasSetTextAction() and hasText(s(R.string.bemutatkozas))).performTextInput("Határvidéki gazda.")
        compose.onNode(hasSetTextAction() and hasText(s(R.string.lakhely))).performTextInput("Eger")
        megnyom(s(R.string.mentes))
        varSzovegre(s(R.string.a_profil_elmentve))
        szerver.vilagon { jatekos(nev)!!.let { assertEquals("Határvidéki gazda." to "Eger", it.profilSzoveg to it.profilHely) } }

        megnyom(s(R.string.profil_statisztika))
        // 9 attacks sent and 7 won give 7 / 9 ≈ 77.8%, which is shown as 78%.
        varSzovegre("78%")
        val minta = DateTimeFormatter.ofPattern(s(R.string.grafikon_nap_minta), Locale.ENGLISH)
        // Today is taken as the UTC epoch day; the chart's labels run from 6 days ago to today,
        // formatted with the app's English pattern.
        val ma = LocalDate.ofEpochDay(System.currentTimeMillis() / 86_400_000)
        varSzovegre(ma.minusDays(6).format(minta))
        assertTrue(latszik(ma.format(minta)))

        megnyom(s(R.string.profil_eredmenyek))
        varSzovegre(s(R.string.eredmeny_osszeg, 3, 15))
        assertTrue(latszik("Master builder II") && latszik("Raider I"))
        // 12 buildings built count toward the next tier, whose goal is 50.
        assertTrue(latszik("Master builder III") && latszik("12 / 50"))
    }

    /** A profil számításai: római fokozat, következő fokozat, győzelmi arány, játszott napok, a grafikon pontjai. */
    @Test fun profilSzamitasai() {
        // Only 1 to 3 become Roman numerals; 4 and 0 stay as plain digits.
        assertEquals(listOf("I", "II", "III", "4", "0"), listOf(1, 2, 3, 4, 0).map { romai(it) })

        val t = listOf(AchievementTier(1, achieved = true), AchievementTier(2, achieved = false), AchievementTier(3, achieved = false))
        // The next tier is the first one not yet achieved; when every tier is achieved the result
        // is null.
        assertEquals(2, kovetkezoFokozat(Achievement(tiers = t))?.tier)
        assertNull(kovetkezoFokozat(Achievement(tiers = t.map { it.copy(achieved = true) })))

        // No attacks gives null. The ratio is rounded (7 of 9 gives 78) and kept within 0 to 100,
        // so 12 wins out of 10 gives 100 and -3 gives 0.
        assertNull(gyozelmiArany(0, 0))
        assertEquals(78, gyozelmiArany(9, 7))
        assertEquals(100, gyozelmiArany(10, 12))
        assertEquals(0, gyozelmiArany(10, -3))

        // A start of 0 gives null and an end before the start gives 0; a gap of 200 000 gives 2,
        // consistent with 86 400 per day rounded down.
        assertNull(jatszottNapok(0, 1_000_000))
        assertEquals(0, jatszottNapok(1_000, 500))
        assertEquals(2, jatszottNapok(1_000, 201_000))

        // x is (day - first) / span × width: over a 6-day span and 300 wide, day +2 lands at 100
        // and day +6 at 300; a zero span centres the point at 150.
        assertEquals(150f, xPos(0f, 300f, 19_000, 19_000))
        assertEquals(0f, xPos(6f, 300f, 19_000, 19_000))
        assertEquals(300f, xPos(6f, 300f, 19_000, 19_006))
        assertEquals(100f, xPos(6f, 300f, 19_000, 19_002))
        // y is height - value / max × height: 160 - 50 / 200 × 160 = 120; the maximum value sits
        // at 0 and zero sits at the bottom, 160.
        assertEquals(120f, yPos(160f, 200, 50))
        assertEquals(0f, yPos(160f, 200, 200))
        assertEquals(160f, yPos(160f, 200, 0))
    }
}
