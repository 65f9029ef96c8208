/*
 * Checks the raid screen: barbarian targets are listed within a radius, and a raid sends the
 * preset template. The barbarok helper computes, in the server world, every unowned village with
 * its distance from the active village. This lets the tests predict both the target and which rows
 * the list should show at a given radius. The sugar and van helpers move the slider and look for a
 * row by its distance text.
 */
package hu.mitedor.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import hu.mitedor.stubs.szerver.Vilag
import hu.mitedor.stubs.szerver.tavolsag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** FARM (portya): barbár célpontok a sugáron belül, portya a sablonnal. */
class PortyaTest : AppTeszt() {
    /** A barbár falvak (id, távolság) a saját falutól, közelebbi előbb. */
    private fun Vilag.barbarok(): List<Pair<Long, Double>> {
        val f = aktivFalu(jatekos(nev)!!)!!
        // Keeps villages whose tulaj is null, pairs each one with its distance from the active
        // village and sorts nearest first, so element 0 is the expected raid target.
        return falvak.values.filter { it.tulaj == null }.map { it.id to tavolsag(f.x, f.y, it.x, it.y) }.sortedBy { it.second }
    }

    // 25. A legközelebbi barbár falura a „Portya” sablon indul.
    @Test fun portyaALegkozelebbiBarbarra() {
        belep()
        kepernyo(Screen.FARM)
        megnyom(s(R.string.portya))
        varSzovegre(s(R.string.siker_portya_indult, "Barbár falu"))
        szerver.vilagon {
            val cel = barbarok().first().first
            // Exactly one command must leave the active village, aimed at the nearest barbarian
            // and carrying the template's 10 spearmen.
            val p = parancsok.single { it.honnan == aktivFalu(jatekos(nev)!!)!!.id }
            assertEquals(cel, p.hova)
            assertEquals(mapOf("spear" to 10), p.egysegek)
        }
    }

    /** A sugár a szerver alapértékéről indul, a csúszka 1 és a szerver maximuma (20) közé szorítja; a lista követi. */
    @Test fun sugarHatarai() {
        val barbarok = szerver.vilagon { barbarok() }
        belep()
        kepernyo(Screen.FARM)
        varSzovegre(s(R.string.ip_mezo, 10))
        // At radius 10 the farthest village within 10 is listed and the nearest one beyond 10 is
        // not, which fixes the cut exactly at the radius.
        assertTrue(van(barbarok.last { it.second <= 10 }.second))
        assertFalse(van(barbarok.first { it.second > 10 }.second))

        // 99 is beyond the allowed range, so the slider clamps to the server maximum of 20; later
        // 0 clamps to 1.
        sugar(99f)
        varSzovegre(s(R.string.ip_mezo, 20))
        // A felirat előbb vált, mint a lista újratöltődik.
        compose.waitUntil(15_000) { van(barbarok.last().second) }

        sugar(0f)
        varSzovegre(s(R.string.ip_mezo, 1))
        varSzovegre(s(R.string.nincs_barbar_falu_ebben_a_sugarban))
    }

    private fun sugar(ertek: Float) {
        // The list is brought back to index 0 before SetProgress is sent, and waitForIdle lets the
        // new value settle before the caller checks the screen.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(ertek) }
        compose.waitForIdle()
    }

    /** Van-e a listában ilyen távolságú célpont (a lista végéig görgetve). */
    private fun van(tav: Double): Boolean {
        val szoveg = s(R.string.tavolsag_1f_mezo, tav)
        // A failed scroll means no row has that text; runCatching turns the failure into false
        // instead of letting the test fail.
        return runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(szoveg)) }.isSuccess && latszik(szoveg)
    }
}
