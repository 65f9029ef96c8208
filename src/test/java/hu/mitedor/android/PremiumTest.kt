/*
 * Checks the premium screen from start to finish: a money purchase that the server rejects, paying
 * points to activate a feature, auto-build, the raiding army, cosmetics and appointing a deputy.
 * The server clock is pinned so that the number of days left is exact. Point balances are checked
 * after each step to follow the running total: 100, then 40, then 20.
 */
package hu.mitedor.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PremiumTest : AppTeszt() {
    private val most = System.currentTimeMillis() / 1000
    /** A szerver órája áll: a hátralévő napok pontosan kiszámíthatók. */
    override val szerverOra: () -> Long = { most }
    private val jatekos get() = szerver.vilagon { jatekos(nev)!! }

    // 22. PREMIUM: pontbolt (a fizetés elutasítva), funkció aktiválása pontért, automatikus építés, portyázó sereg,
    // kozmetikumok (a használatban lévőnek nincs gombja, a meglévő kiválasztható, a többi megvehető), gondnok.
    @Test fun pontboltAutomatikaPortyaGondnok() {
        szerver.vilagon {
            // Setup: the account feature runs for 3 more days, two cosmetics are owned and the
            // gold name style is in use; the page should then show 3 days left.
            jatekos(nev)!!.apply { funkciok["account"] = ora() + 3 * 86_400; kozmetikumok += listOf("falu_kovar", "nev_arany"); nevStilus = "nev_arany" }
        }
        belep()
        kepernyo(Screen.PREMIUM)
        gorget("990 Ft")
        megnyom("990 Ft")
        varTagra("hiba")
        // The money purchase fails: the error shown under the hiba tag contains the server's
        // payment unavailable text, and the points stay at 100.
        compose.onNode(hasText("payment unavailable", substring = true) and hasAnyAncestor(hasTestTag("hiba"))).assertExists()
        assertEquals(100, jatekos.premiumPont)

        gorget(s(R.string.ip_hosszabbit_pont, 80))
        assertTrue(latszik(s(R.string.ip_aktiv_meg_nap, 3)))
        gorget(s(R.string.ip_aktival_pont, 60))
        megnyom(s(R.string.ip_aktival_pont, 60))
        varSzovegre(s(R.string.siker_aktivalva, s(R.string.portyamester)))
        // Activating the feature for 60 points takes the balance from 100 to 40.
        assertEquals(40, jatekos.premiumPont)

        gorget(s(R.string.automatikus_epites))
        // The toggle turns auto-build on with wood as the target; choosing agyagbanya moves the
        // target to stone.
        compose.onNode(isToggleable()).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        varSzovegre(s(R.string.automatikus_epites_bekapcsolva))
        assertTrue(jatekos.autoEpites && jatekos.autoEpitesCel == "wood")
        megnyom(s(R.string.agyagbanya))
        compose.waitUntil(15_000) { jatekos.autoEpitesCel == "stone" }

        gorget(s(R.string.portyazo_sereg))
        // The raiding army's first count field starts at 0, and the text replaced in it is stored
        // as the spear count.
        compose.onAllNodes(hasSetTextAction() and hasText("0"))[0].performScrollTo().performTextReplacement("25")
        megnyom(s(R.string.elmentem))
        varSzovegre(s(R.string.a_portyazo_sereg_elmentve))
        assertEquals(25, jatekos.farmSablon["spear"])

        // Falu: az alap van használatban, a Kővár kiválasztható, az Őrtorony 20 pontért vehető.
        // Név: az Arany van használatban, az alap kiválasztható, a többi megvehető.
        gorget(s(R.string.kozm_nev_cim))
        fun db(szoveg: String) = compose.onAllNodes(hasText(szoveg)).fetchSemanticsNodes().size
        // Two items are in use (the default village look and the gold name), and two are
        // selectable (the owned village look and the default name).
        assertEquals(2, db(s(R.string.kozm_hasznalatban)))
        assertEquals(2, db(s(R.string.kozm_kivalasztom)))
        for (ar in listOf(20, 25, 40, 80)) assertTrue("$ar", db(s(R.string.kozm_megveszem, ar)) >= 1)
        // No buy button is offered at 50 or 30 points.
        assertEquals(0, db(s(R.string.kozm_megveszem, 50)) + db(s(R.string.kozm_megveszem, 30)))
        megnyom(s(R.string.kozm_megveszem, 20))
        varSzovegre(s(R.string.siker_kozm_megvetted, "Watchtower"))
        // Buying for 20 adds falu_torony, applies it at once and leaves 20 points of 40; the look
        // it replaces becomes selectable, so three selectable items are shown.
        assertTrue(jatekos.let { "falu_torony" in it.kozmetikumok && it.faluKinezet == "falu_torony" && it.premiumPont == 20 })
        assertEquals(3, db(s(R.string.kozm_kivalasztom)))

        gorget(s(R.string.jatekos_neve))
        mezo(s(R.string.jatekos_neve)).performTextInput("Csilla")
        megnyom(s(R.string.kijelol))
        varSzovegre(s(R.string.siker_gondnok, "Csilla"))
        assertEquals("Csilla", jatekos.helyettes)
        // The deputy row then shows the chosen name with 30 days.
        gorget(s(R.string.ip_nap, "Csilla", 30))
    }
}
