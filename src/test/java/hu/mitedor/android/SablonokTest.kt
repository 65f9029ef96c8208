/*
 * Checks the troop templates screen: saving a new template, deleting the preset one, and the rules
 * that enable the save button. sablonok reads the player's templates straight from the server
 * world as name-and-units pairs, so each UI step can be checked against stored data. mentes
 * scrolls to the save button and returns it so that its enabled state can be asserted.
 */
package hu.mitedor.android

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import hu.mitedor.core.model.TroopTemplate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** TEMPLATES (sereg-sablonok): létrehozás, törlés, érvényesség. */
class SablonokTest : AppTeszt() {
    /**
     * Returns the templates in the order the server stores them, each as its name paired with its
     * unit counts.
     */
    private fun sablonok() = szerver.vilagon { jatekos(nev)!!.sablonok.map { it.name to it.units } }

    // 26. Új sablon mentése, a kezdő „Portya” törlése.
    @Test fun sablonLetrehozasaEsTorlese() {
        belep()
        kepernyo(Screen.TEMPLATES)
        varSzovegre("Portya")
        mezo(s(R.string.a_sablon_neve)).performTextInput("Kos")
        mezo(s(R.string.csatabardos)).performTextInput("5")
        mezo(s(R.string.dardas)).performTextInput("3")
        megnyom(s(R.string.elmentem))
        varSzovegre(s(R.string.siker_elmentve, "Kos"))
        // 5 axemen plus 3 spearmen make 8 units, and the summary row lists spear before axe.
        gorget(s(R.string.ip_egyseg, 8))
        gorget("${s(R.string.dardas)} 3 · ${s(R.string.csatabardos)} 5")
        assertEquals(mapOf("spear" to 3, "axe" to 5), sablonok().toMap()["Kos"])

        // Portya is the first row, so the first delete button removes it, leaving Kos as the only
        // template on the server.
        megnyom(s(R.string.torles)) // az első sor: Portya
        varSzovegre(s(R.string.siker_torolve, "Portya"))
        assertEquals(listOf("Kos"), sablonok().map { it.first })
        assertFalse(latszik("Portya"))
    }

    /** Mentés csak névvel és legalább egy pozitív darabszámmal, és csak a korlát alatt. */
    @Test fun uresSablonEsKorlat() {
        belep()
        kepernyo(Screen.TEMPLATES)
        mezo(s(R.string.a_sablon_neve)).performTextInput("Üres")
        mezo(s(R.string.dardas)).performTextInput("0")
        // A name with only zero counts keeps save disabled and shows the empty-template hint; one
        // positive count enables save, and clearing the name disables it again.
        mentes().assertIsNotEnabled()
        gorget(s(R.string.ures_sablont_nincs_ertelme_elmenteni))
        mezo(s(R.string.szablyas)).performTextInput("4")
        mentes().assertIsEnabled()
        assertFalse(latszik(s(R.string.ures_sablont_nincs_ertelme_elmenteni)))
        mezo(s(R.string.a_sablon_neve)).performTextClearance()
        mentes().assertIsNotEnabled()
        mezo(s(R.string.a_sablon_neve)).performTextInput("Teli")

        // 10 sablonnal (a szerver korlátja) a mentés nem engedett
        szerver.vilagon { repeat(9) { jatekos(nev)!!.sablonok += TroopTemplate(ujId(), "S$it", mapOf("spear" to 1)) } }
        compose.onNodeWithTag("frissites").performClick()
        gorget(s(R.string.ip_elerted_a_korlatot_torolj_egyet, 10))
        mentes().assertIsNotEnabled()
        assertEquals(10, sablonok().size)
    }

    private fun mentes(): SemanticsNodeInteraction {
        // Scrolls to the button first, so the assertions act on a node that is on screen.
        gorget(s(R.string.elmentem))
        return compose.onNodeWithText(s(R.string.elmentem))
    }
}
