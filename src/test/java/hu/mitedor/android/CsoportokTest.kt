/*
 * Tests village groups: creating, renaming and deleting a group, and putting a village into a
 * group and taking it out again. csoportok reads the player's groups from the server, and fentebb
 * compares the vertical positions of two texts to check their order on screen. Server state is
 * checked after each on-screen confirmation.
 */
package hu.mitedor.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import hu.mitedor.core.model.VillageGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** GROUPS (falucsoportok): létrehozás, átnevezés, törlés, falvak ki-be. */
class CsoportokTest : AppTeszt() {
    private fun csoportok() = szerver.vilagon { jatekos(nev)!!.csoportok.toList() }

    // 28. Csoport létrehozása, átnevezése és törlése.
    @Test fun csoportLetrehozasaAtnevezeseTorlese() {
        belep()
        kepernyo(Screen.GROUPS)
        varSzovegre(s(R.string.meg_nincs_csoportod))
        mezo(s(R.string.a_csoport_neve)).performTextInput("Előőrs")
        megnyom(s(R.string.letrehozom))
        varSzovegre(s(R.string.siker_letrehozva, "Előőrs"))
        varSzovegre(s(R.string.csoport_ures))
        assertEquals(listOf("Előőrs"), csoportok().map { it.name })

        megnyom(s(R.string.atnevezes))
        mezo(s(R.string.uj_nev)).performTextClearance()
        mezo(s(R.string.uj_nev)).performTextInput("Határ")
        // a mező alatti gomb (angolul ugyanaz a felirat, mint a kártya „Átnevezés” gombja)
        compose.onAllNodesWithText(s(R.string.atnevezem)).let { it[it.fetchSemanticsNodes().size - 1] }.performSemanticsAction(SemanticsActions.OnClick)
        varSzovegre(s(R.string.siker_uj_nev, "Határ"))
        varSzovegre("Határ")
        assertEquals(listOf("Határ"), csoportok().map { it.name })

        megnyom(s(R.string.torles))
        varSzovegre(s(R.string.siker_torolve, "Határ"))
        varSzovegre(s(R.string.meg_nincs_csoportod))
        assertTrue(csoportok().isEmpty())
    }

    /** A falu jelölése tagként veszi fel, újabb koppintás kiveszi; a tagok a „további falvak” előtt állnak. */
    @Test fun faluKiBeACsoportba() {
        // Adds a second village and keeps its label in the same "name (x|y)" form that the picker
        // shows.
        val masik = szerver.faluAd(nev).let { id -> szerver.vilagon { falvak[id]!!.let { "${it.nev} (${it.x}|${it.y})" } } }
        // A group is seeded directly, so the test starts with one empty group.
        szerver.vilagon { jatekos(nev)!!.csoportok += VillageGroup(ujId(), "Déli") }
        val falu = szerver.vilagon { aktivFalu(jatekos(nev)!!)!!.let { "${it.nev} (${it.x}|${it.y})" } }
        belep()
        kepernyo(Screen.GROUPS)
        megnyom(s(R.string.csoport_falvak_valasztasa))
        // The active village starts unchecked.
        compose.onNodeWithText(falu).assertIsOff()

        compose.onNodeWithText(falu).performScrollTo().performClick()
        varSzovegre(s(R.string.a_falu_bekerult_a_csoportba))
        varSzovegre(s(R.string.ip_falu, 1))
        compose.onNodeWithText(falu).assertIsOn()
        compose.onNodeWithText(masik).assertIsOff()
        // The member is listed above the further-villages heading, and the other village below it.
        assertTrue(fentebb(falu, s(R.string.csoport_tovabbi)) && fentebb(s(R.string.csoport_tovabbi), masik))
        // The group's villages hold only the active village's id.
        assertEquals(listOf(szerver.vilagon { aktivFalu(jatekos(nev)!!)!!.id }), csoportok().single().villages)

        compose.onNodeWithText(falu).performScrollTo().performClick()
        varSzovegre(s(R.string.a_falu_kikerult_a_csoportbol))
        varSzovegre(s(R.string.csoport_ures))
        compose.onNodeWithText(falu).assertIsOff()
        // A second tap removes the village, which leaves the group empty.
        assertTrue(csoportok().single().villages.isEmpty())
    }

    /**
     * Positions are in root coordinates, so a smaller y means higher on screen; onNodeWithText
     * fails unless each text matches exactly one node.
     */
    private fun fentebb(a: String, b: String) =
        compose.onNodeWithText(a).fetchSemanticsNode().positionInRoot.y < compose.onNodeWithText(b).fetchSemanticsNode().positionInRoot.y
}
