/*
 * Checks the market screen: posting and withdrawing an offer, accepting another player's offer,
 * the daily and weekly chests, and the exchange that turns premium points into resources. The
 * jatekos, falu and arfolyam getters read the server world anew on every access, so a value saved
 * before an action can be compared with one read after it. The second test caps the player at 2
 * points to check how the exchange amount is clamped and when the exchange button disappears.
 */
package hu.mitedor.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import hu.mitedor.stubs.szerver.NAP
import hu.mitedor.stubs.szerver.NAPI_JUTALOM
import hu.mitedor.stubs.szerver.arfolyam
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PiacTest : AppTeszt() {
    private val jatekos get() = szerver.vilagon { jatekos(nev)!! }
    private val falu get() = szerver.vilagon { aktivFalu(jatekos(nev)!!)!! }
    /**
     * The rate depends on the current server day, ora() / NAP, and is re-read on every access.
     */
    private val arfolyam get() = szerver.vilagon { arfolyam(ora() / NAP) }

    /** A tőzsde csere gombja (a kártya címe is „Exchange”). */
    private fun csere() = compose.onNode(hasText(s(R.string.tozsde_gomb)) and hasClickAction()).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    // 20. MARKET: ajánlat kiírása és visszavonása, más ajánlatának elfogadása, napi és heti láda, tőzsde.
    @Test fun ajanlatokLadakTozsde() {
        belep()
        kepernyo(Screen.MARKET)
        gorget(s(R.string.uj_ajanlat))
        val mennyiseg = hasSetTextAction() and hasText(s(R.string.mennyiseg))
        // Two amount fields share one label. Index 1 gets the wanted amount (450 stone) and index
        // 0 the given amount (500 wood), as the server check below confirms.
        compose.onAllNodes(mennyiseg)[1].performTextInput("450")
        compose.onAllNodes(mennyiseg)[0].performTextInput("500")
        megnyom(s(R.string.kiir))
        varSzovegre(s(R.string.az_ajanlat_kiirva))
        assertEquals(listOf("wood", 500, "stone", 450), szerver.vilagon { ajanlatok.single { it.owner == nev }.run { listOf(giveType, giveAmount, wantType, wantAmount) } })
        gorget(s(R.string.a_te_ajanlatod))
        megnyom(s(R.string.visszavon))
        varSzovegre(s(R.string.az_ajanlat_visszavonva))
        assertTrue(szerver.vilagon { ajanlatok.none { it.owner == nev } })

        // Bátor ajánlata: 500 fa 400 vasért.
        gorget(s(R.string.ip_kiirta, "Bator"))
        megnyom(s(R.string.elfogad))
        varSzovegre(s(R.string.az_ajanlat_elfogadva))
        assertTrue(szerver.vilagon { ajanlatok.none { it.owner == "Bator" } })
        // Accepting the offer gives wood and costs iron, so wood rises to at least 2500 and iron
        // falls below 1700.
        assertTrue(falu.fa >= 2500 && falu.vas < 1700)
        assertTrue(!latszik(s(R.string.ip_kiirta, "Bator")))

        val ko = falu.ko
        gorget(s(R.string.napi_lada))
        megnyom(s(R.string.atvesz))
        varSzovegre(s(R.string.a_napi_jutalom_a_raktarban))
        // After the daily chest is claimed, an atvesz button is still there, and pressing it
        // claims the weekly chest.
        megnyom(s(R.string.atvesz))
        varSzovegre(s(R.string.heti_lada_atveve))
        // Both chests together leave 150 points, and once both are claimed no atvesz button is
        // shown.
        assertEquals(150, jatekos.premiumPont)
        assertTrue(!latszik(s(R.string.atvesz)))

        gorget(s(R.string.tozsde_koltseg, arfolyam))
        csere()
        // One point buys arfolyam of every resource, so points drop from 150 to 149, and stone
        // must have grown since ko was read by at least the daily reward plus the rate.
        varSzovegre("You got $arfolyam of each resource for 1 points.")
        assertEquals(149, jatekos.premiumPont)
        assertTrue(falu.ko >= ko + NAPI_JUTALOM + arfolyam)
    }

    /** Tőzsde: a mennyiség 1 és a most váltható pontszám közé szorul; elfogyott pontnál nincs csere gomb. */
    @Test fun tozsdeMennyisegHatarai() {
        szerver.vilagon { jatekos(nev)!!.premiumPont = 2 }
        belep()
        kepernyo(Screen.MARKET)
        gorget(s(R.string.tozsde_koltseg, arfolyam))
        val tobb = compose.onNodeWithContentDescription(s(R.string.tozsde_tobb))
        // Three presses with only 2 points stop at 2: the cost reads 2 × rate, and the more button
        // becomes disabled.
        repeat(3) { tobb.performScrollTo().performSemanticsAction(SemanticsActions.OnClick) }
        varSzovegre(s(R.string.tozsde_koltseg, 2 * arfolyam))
        tobb.assertIsNotEnabled()
        // One press of the less button takes the amount back to 1, and the next press of more
        // returns it to 2 before the exchange.
        compose.onNodeWithContentDescription(s(R.string.tozsde_kevesebb)).performSemanticsAction(SemanticsActions.OnClick)
        varSzovegre(s(R.string.tozsde_koltseg, arfolyam))
        tobb.performSemanticsAction(SemanticsActions.OnClick)
        csere()
        // Spending both points leaves 0, and the exchange button must disappear entirely, not
        // merely become disabled.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(s(R.string.tozsde_gomb)) and hasClickAction()).fetchSemanticsNodes().isEmpty() }
        assertEquals(0, jatekos.premiumPont)
        assertTrue(!latszik(s(R.string.tozsde_koltseg, 2 * arfolyam)))
    }
}
