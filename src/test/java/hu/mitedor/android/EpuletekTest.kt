/*
 * Drives the buildings screen end to end and checks each step against the server world: one build
 * is queued, finished early for premium points, then a second build is queued and cancelled. Every
 * action is followed by a wait on visible text before the server is read, so the assertions run
 * only after the round trip has landed.
 */
package hu.mitedor.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EpuletekTest : AppTeszt() {
    /**
     * A getter, not a stored value, so every access looks up the player's active village again and
     * sees the state after the latest action.
     */
    private val falu get() = szerver.vilagon { aktivFalu(jatekos(nev)!!)!! }

    // 7. BUILDINGS: szintek és árak, építés, a sor első elemének befejezése pontért, megszakítás.
    @Test fun epitesBefejezesEsMegszakitas() {
        belep()
        kepernyo(Screen.BUILDINGS)
        gorget("3 / 30")
        megnyom(s(R.string.epit))
        varSzovegre(s(R.string.siker_epites_sorban, "Guild hall"))
        gorget(s(R.string.ip_epitesi_sor, 1, 3))

        megnyom(s(R.string.befejez))
        compose.waitUntil(15_000) { !latszik(s(R.string.ip_epitesi_sor, 1, 3)) }
        gorget("4 / 30")
        // Finishing the first queue item raises main from 3 to 4 and leaves the player with 90
        // premium points.
        assertEquals(4, falu.szint("main"))
        assertEquals(90, szerver.vilagon { jatekos(nev)!!.premiumPont })

        megnyom(s(R.string.epit))
        gorget(s(R.string.ip_epitesi_sor, 1, 3))
        // Az építés utáni újratöltés alatt a megszakítás tiltott: megvárja, amíg újra nyomható.
        compose.waitUntil(15_000) {
            // single() also fails if there is more than one cancel node; the wait ends once that
            // node no longer has the Disabled property.
            compose.onAllNodesWithContentDescription(s(R.string.megsem)).fetchSemanticsNodes().single().config.contains(SemanticsProperties.Disabled).not()
        }
        compose.onNodeWithContentDescription(s(R.string.megsem)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(15_000) { !latszik(s(R.string.ip_epitesi_sor, 1, 3)) }
        // Cancelling empties the queue and leaves main at 4, so the cancelled level never counts.
        assertTrue(falu.epitesiSor.isEmpty())
        assertEquals(4, falu.szint("main"))
    }
}
