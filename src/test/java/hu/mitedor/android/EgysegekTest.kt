/*
 * Tests the units screen end to end and the unit card on its own. The first test trains spearmen
 * through kepez, cancels one queued order and then the whole queue, and starts a research,
 * checking the server's queues after each step. The second test checks maxKepezheto on worked
 * cases. It then renders EgysegKartya alone in a bare activity and swaps its row through a state
 * list to see how the cost lines change.
 */
package hu.mitedor.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import hu.mitedor.android.ui.EgysegKartya
import hu.mitedor.android.ui.MitedorTheme
import hu.mitedor.android.ui.formatDuration
import hu.mitedor.android.ui.maxKepezheto
import hu.mitedor.core.model.UnitRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class EgysegekTest : AppTeszt() {
    /**
     * A getter, so every read fetches the village fresh from the server world.
     */
    private val falu get() = szerver.vilagon { aktivFalu(jatekos(nev)!!)!! }

    // 8. UNITS: létszám, kiképzés, egy tétel és a teljes sor törlése, kutatás.
    @Test fun kepzesMegszakitasEsKutatas() {
        belep()
        kepernyo(Screen.UNITS)
        varSzovegre(s(R.string.nepesseg))
        kepez(5)
        varSzovegre(s(R.string.a_kikepzes_sorba_allt))
        val dardas = s(R.string.dardas)
        gorget("5 $dardas")
        kepez(3)
        gorget("3 $dardas")
        // The two trainings are queued as separate orders, not merged into one.
        assertEquals(2, falu.kepzesiSor.size)

        // The first cancel button belongs to the earlier order of five, which leaves only the
        // order of three.
        megnyom(s(R.string.megsem))
        compose.waitUntil(15_000) { !latszik("5 $dardas") }
        assertEquals(listOf(mapOf("spear" to 3)), falu.kepzesiSor.map { it.unitCounts })

        kepez(2)
        gorget("2 $dardas")
        gorget(s(R.string.ip_sor_uritese, s(R.string.zsoldosszallas)))
        // Clearing the barracks queue removes every remaining order at once.
        megnyom(s(R.string.ip_sor_uritese, s(R.string.zsoldosszallas)))
        compose.waitUntil(15_000) { !latszik("3 $dardas") }
        assertTrue(falu.kepzesiSor.isEmpty())

        gorget(s(R.string.kutat))
        megnyom(s(R.string.kutat))
        varSzovegre(s(R.string.siker_kutatas_indult, "Axeman"))
        assertEquals(listOf("axe"), falu.kutatasiSor.map { it.unit })
    }

    /**
     * Az egységkártya költségsorai: kikutatva az egységár és a kiképző (a darabszám a maximumra vágva, alatta az
     * összesen sor), kutatás előtt a kutatási ár, tiltásnál csak az ok; a maximum a legszűkebb erőforrásból jön.
     */
    @Test fun egysegKartyaKoltsegei() {
        val dardas = UnitRow("spear", "Dárdás", "barracks", wood = 50, stone = 30, iron = 10, pop = 1, seconds = 60,
            researched = true, canTrain = true)
        // Wood is the limit here: 180 / 50 = 3, while population would allow 100.
        assertEquals(3, maxKepezheto(dardas, 180, 1000, 1000, 100))
        // A population of 2 at a cost of 1 each allows only 2, even with plenty of resources.
        assertEquals(2, maxKepezheto(dardas, 1000, 1000, 1000, 2))
        // Negative stock gives 0, not a negative count.
        assertEquals(0, maxKepezheto(dardas, -50, 1000, 1000, 100))
        // For a unit that costs no resources, only population counts, giving 7.
        assertEquals(7, maxKepezheto(dardas.copy(wood = 0, stone = 0, iron = 0), 0, 0, 0, 7))

        val kepzett = mutableListOf<Int>()
        val sorok = mutableStateListOf(dardas to 4)
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The card is shown outside the app, so the test controls its row and maximum directly,
        // and kepzett records what the train callback receives.
        act.setContent {
            MitedorTheme {
                Column { sorok.forEach { (r, max) -> EgysegKartya(r, max, false, { kepzett += it }, {}) } }
            }
        }
        varSzovegre(s(R.string.sereg_egysegar))
        assertTrue(latszik(s(R.string.sereg_max, 4)))
        assertTrue(!latszik(s(R.string.kutat)))
        // Typing 9 above the maximum of 4 is clipped, so the button reads 4.
        compose.onNode(hasSetTextAction()).performTextInput("9")
        varSzovegre(s(R.string.sereg_kepez_n, 4))
        // Totals for 4 units: 4×50 = 200 wood, 4×30 = 120 stone, 4×10 = 40 iron and 4×60 = 240 s.
        assertTrue(latszik(s(R.string.osszesen)) && latszik("200") && latszik("120") && latszik("40") && latszik(formatDuration(240)))
        megnyom(s(R.string.sereg_kepez_n, 4))
        assertEquals(listOf(4), kepzett)
        assertTrue(!latszik(s(R.string.osszesen)))

        // A maximum of 0 replaces the amount field with the not-enough message.
        sorok[0] = dardas to 0
        varSzovegre(s(R.string.sereg_nincs_eleg))
        assertTrue(compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())

        sorok[0] = dardas.copy(researched = false, canTrain = false, canResearch = true, researchWood = 250, researchStone = 150, researchIron = 75) to 4
        compose.waitUntil(15_000) { !latszik(s(R.string.sereg_egysegar)) }
        assertTrue(latszik("250") && latszik("150") && latszik("75"))
        assertEquals(2, compose.onAllNodes(hasText(s(R.string.kutat))).fetchSemanticsNodes().size)
        assertTrue(compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())

        // A training block shows only its reason; the unit price and the amount field are hidden.
        sorok[0] = dardas.copy(canTrain = false, trainBlocked = "Nincs hely.") to 4
        varSzovegre("Nincs hely.")
        assertTrue(!latszik(s(R.string.sereg_egysegar)) && !latszik("50") && compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())
    }

    /** Az első (dárdás) kártya mennyiségmezőjébe ír, és a „Képez (n)” gombbal kiképzi. */
    private fun kepez(db: Int) {
        // Scrolls to the amount label so the field exists; index 0 is the spearman card, the first
        // one on the screen.
        gorget(s(R.string.mennyiseg))
        compose.onAllNodes(hasSetTextAction() and hasText(s(R.string.mennyiseg)))[0].performScrollTo().performTextInput(db.toString())
        megnyom(s(R.string.sereg_kepez_n, db))
    }
}
