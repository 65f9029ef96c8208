/*
 * Walks the game shell end to end in one test: victory banner, screens from the bottom bar and the
 * more sheet, both back paths, floating buttons, village switching, success and error messages,
 * and logout. Server setup comes before sign-in: a second village to switch to and an incoming
 * attack that makes the movements button appear. Server-side effects are checked through aktivFalu
 * and the session map, each read afresh inside szerver.vilagon.
 */
package hu.mitedor.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** A játék héja: alsó sáv, „több” lap, vissza, lebegő gombok, faluváltás, üzenetek, kilépés (4. feladat). */
class JatekHejTest : AppTeszt() {

    /** A héj üzenetsávja ([tag]: „uzenet” vagy „hiba”) a [szoveg]-gel. */
    private fun uzenetLesz(tag: String, szoveg: String) = compose.waitUntil(15_000) {
        // A message counts only when its text sits under a node with the given tag, so a success
        // text cannot satisfy an error wait or the reverse.
        compose.onAllNodes(hasText(szoveg) and hasAnyAncestor(hasTestTag(tag))).fetchSemanticsNodes().isNotEmpty()
    }

    private fun aktivFalu() = szerver.vilagon { aktivFalu(jatekos(nev)!!)!! }

    // 4. Győzelmi szalag, képernyők az alsó sávról és a „több” lapról, vissza, lebegő gombok, faluváltás a listából,
    // sikerüzenet és hiba, kijelentkezés.
    @Test fun hejNavigacioFaluvaltasUzenetekKilepes() {
        val masodik = szerver.faluAd(nev, "Masodik")
        // The incoming attack gives a nonzero incoming count, which is what lets the movements
        // button show later.
        szerver.bejovoTamadas(nev)
        szerver.vilagon { falvak.values.filter { it.tulaj == null }.forEach { it.tulaj = "Bator" } }
        belep()

        // Győzelmi szalag: a küszöbön álló klán; koppintásra a rangsor.
        val szalag = s(R.string.gyozelem_szalag_kuszob, "VF", "Vasfarkasok")
        varSzovegre(szalag)
        compose.onNodeWithText(szalag).performClick()
        cimLesz(s(R.string.rangsor))
        compose.onNodeWithTag("vissza").performClick()

        kepernyo(Screen.BUILDINGS)
        cimLesz(s(R.string.epites))
        compose.onNodeWithTag("vissza").performClick()
        cimLesz(s(R.string.attekintes))
        kepernyo(Screen.MARKET)
        cimLesz(s(R.string.piac))
        // The system back dispatcher must return to the overview just as the shell's own back
        // button does.
        jelenet!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        cimLesz(s(R.string.attekintes))
        varTagra("mozgas")
        compose.onNodeWithTag("mozgas").performClick()
        cimLesz(s(R.string.seregmozgas))
        compose.onNodeWithTag("kuldetesek").performClick()
        cimLesz(s(R.string.kuldetesek))

        // Faluváltás a falusáv listájából: sikerüzenet, a szerveren is az új falu aktív.
        compose.onNodeWithContentDescription(s(R.string.falu_sav_leiras, aktivFalu().nev)).performClick()
        varSzovegre("Masodik")
        compose.onNodeWithText("Masodik").performClick()
        uzenetLesz("uzenet", s(R.string.falu_kivalasztva))
        // The switch is confirmed on the server, not only by the message.
        assertEquals(masodik, aktivFalu().id)
        // The close button is taken from inside the uzenet node, not from any close text on
        // screen.
        compose.onNode(hasText(s(R.string.bezar)) and hasAnyAncestor(hasTestTag("uzenet"))).performClick()

        // Elérhetetlen szerver: az akció hibája látszik.
        szerver.leallit()
        // With the server down, the next-village arrow must show the unreachable error under the
        // hiba tag; the server is started again before logout needs it.
        compose.onNodeWithContentDescription(s(R.string.falu_kovetkezo)).performClick()
        uzenetLesz("hiba", s(R.string.a_kiszolgalo_nem_erheto_el_ellenorizd))
        szerver.indit()

        // Kijelentkezés: a belépő képernyő jön a mentett címmel, a szerveren nincs élő munkamenet.
        kepernyo(Screen.SETTINGS)
        gomb(s(R.string.kijelentkezes))
        varSzovegre(s(R.string.jatekosnev))
        compose.onNode(hasSetTextAction() and hasText(szerver.cim)).assertExists()
        // Logout ends the session on the server too, not only on the device.
        assertEquals(0, szerver.vilagon { munkamenetek.values.count { it.jatekos == nev } })
    }
}
