/*
 * Fills the battle simulator's two army cards and the wall level, runs the calculation and
 * compares the shown losses with the stub server's own harc result instead of hard-coded numbers.
 * The second test loads the own army and makes the server unreachable. It then checks that the
 * error sits beside the previous result and that calculating works again.
 */
package hu.mitedor.android

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import hu.mitedor.stubs.szerver.harc
import org.junit.Test

/** SIMULATOR: a két sereg és a fal bevitele, a szerver eredményének megjelenítése. */
class SzimulatorTest : AppTeszt() {
    /**
     * The Unicode minus sign, which loss lines start with instead of a hyphen.
     */
    private val minusz = "\u2212"

    // 27. Bárdosok és faltörők dárdások és 3-as fal ellen.
    @Test fun csataSzimulacio() {
        val tamado = mapOf("axe" to 50, "ram" to 10)
        val vedo = mapOf("spear" to 10)
        val h = harc(tamado, vedo, 3)
        belep()
        kepernyo(Screen.SIMULATOR)
        mezo(s(R.string.tamado_2), s(R.string.csatabardos)).performTextInput("50")
        mezo(s(R.string.tamado_2), s(R.string.faltoro)).performTextInput("10")
        mezo(s(R.string.vedo_sereg), s(R.string.dardas)).performTextInput("10")
        mezo(s(R.string.vedo_sereg), s(R.string.fal_szintje)).performTextInput("3")
        szamol()
        gorget(s(R.string.a_tamado_gyoz))
        gorget("$minusz${h.tamadoVeszteseg["axe"]} · ${s(R.string.ip_maradt, h.tamadoMaradt["axe"]!!)}")
        // The defender's remainder is 0: all 10 spears fall.
        gorget("$minusz${h.vedoVeszteseg["spear"]} · ${s(R.string.ip_maradt, 0)}")
        gorget("3 → ${h.falUtana}")
    }

    /** „A saját seregem” a falu egységeit tölti be; hibánál az üzenet az előző eredmény mellett látszik, és újra lehet számolni. */
    @Test fun sajatSeregEsHiba() {
        belep()
        kepernyo(Screen.SIMULATOR)
        megnyom(s(R.string.a_sajat_seregem))
        mezo(s(R.string.tamado_2), s(R.string.dardas)).assertTextContains("20")
        mezo(s(R.string.tamado_2), s(R.string.szablyas)).assertTextContains("10")
        mezo(s(R.string.tamado_2), s(R.string.felderito)).assertTextContains("2")
        szamol()
        gorget(s(R.string.a_tamado_gyoz))
        gorget("${minusz}0 · ${s(R.string.ip_maradt, 20)}")

        szerver.leallit()
        szamol()
        gorget(s(R.string.a_kiszolgalo_nem_erheto_el_ellenorizd))
        gorget(s(R.string.a_tamado_gyoz))
        szerver.indit()
        szamol()
        // a hiba után a gomb újra él: az új futás törli a hibát, és az eredmény után ismét engedett
        compose.waitUntil(15_000) {
            // runCatching turns a failed enabled assertion into false, so waitUntil keeps polling
            // instead of failing.
            !latszik(s(R.string.a_kiszolgalo_nem_erheto_el_ellenorizd)) &&
                runCatching { compose.onNodeWithText(s(R.string.kiszamolom)).assertIsEnabled() }.isSuccess
        }
    }

    /**
     * onNode requires exactly one node with a scroll-to-index action, that is, the one scrollable
     * list.
     */
    private fun lista() = compose.onNode(hasScrollToIndexAction())

    /** A [kartya] című kártya [cimke] feliratú mezője. */
    private fun mezo(kartya: String, cimke: String): SemanticsNodeInteraction {
        lista().performScrollToNode(hasText(kartya))
        // The field must have an ancestor with a child titled kartya, so a label such as spear
        // that appears in both cards resolves to the one in the given card.
        return compose.onNode(hasSetTextAction() and hasText(cimke, substring = true) and hasAnyAncestor(hasAnyChild(hasText(kartya))))
            .performScrollTo()
    }

    private fun szamol() {
        // The button is scrolled into view first, because list items off screen may not be in the
        // tree.
        lista().performScrollToNode(hasText(s(R.string.kiszamolom)))
        megnyom(s(R.string.kiszamolom))
    }
}
