/*
 * Drives the tribe screen in three roles, without a tribe, as founder, and in diplomacy, editing
 * tribes, invites, applications and wars directly in the server world and checking the UI and the
 * server after each action. Tribes 1 and 2 exist before sign-in: tribe 1 takes applications and
 * tribe 2 can be joined directly. Server-side edits reach the screen only after frissit or after a
 * tab is reopened with ful, so each edit is followed by one of these before the UI is checked.
 */
package hu.mitedor.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import hu.mitedor.core.model.TribeApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KlanTest : AppTeszt() {
    /**
     * A getter, so each read fetches the current player record from the server world.
     */
    private val jatekos get() = szerver.vilagon { jatekos(nev)!! }

    /** A klán egy füle (a fülsor a lista tetején van: előbb oda görget). */
    private fun ful(felirat: Int) {
        // The node with both a vertical scroll range and a scroll-to-index action is the list, and
        // scrolling it to index 0 brings the tab row into view.
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToIndex(0)
        compose.onNode(hasText(s(felirat)) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * Pressing the refresh tag and waiting for idle makes the screen reload what the server world
     * now holds.
     */
    private fun frissit() = compose.onNodeWithTag("frissites").performClick().also { compose.waitForIdle() }

    // 14. TRIBE klán nélkül: jelentkezés zárt klánba és visszavonása, belépés nyitottba (tagként vezetői gombok nélkül),
    // kilépés megerősítéssel, meghívó elfogadása (a meghívó a nyitott klánnál is megelőzi a belépést).
    @Test fun klanNelkul() {
        belep()
        kepernyo(Screen.TRIBE)
        gorget("Vasfarkasok [VF]")
        megnyom(s(R.string.jelentkezem))
        mezo(s(R.string.par_szo_magadrol)).performTextInput("Szia")
        megerosit(s(R.string.jelentkezem))
        varSzovegre(s(R.string.jelentkeztel_ide, "Vasfarkasok"))
        // The application text is stored on tribe 1 under this player's name.
        assertEquals("Szia", szerver.vilagon { torzsek[1]!!.jelentkezesek.single { it.user == nev }.text })
        megnyom(s(R.string.visszavonom))
        varSzovegre(s(R.string.jelentkezes_visszavonva))

        gorget("Hajnali Hollok [HH]")
        megnyom(s(R.string.klan_belepek))
        varSzovegre(s(R.string.siker_beleptel, "Hajnali Hollok"))
        gorget(s(R.string.klan_bemutatkozasa))
        // As a plain member none of the leader controls show: no save, no open and no close.
        assertFalse(latszik(s(R.string.mentes)) || latszik(s(R.string.lezarom_a_klant)) || latszik(s(R.string.megnyitom_a_klant)))
        ful(R.string.tagok)
        gorget(s(R.string.kilepes))
        megnyom(s(R.string.kilepes))
        megerosit(s(R.string.kilepek))
        varSzovegre(s(R.string.kileptel_a_klanbol))
        // Leaving sets the player's tribe to 0.
        assertEquals(0L, jatekos.torzs)

        val en = nev
        // The invite is added on the server, so a refresh must follow before the UI can show it.
        szerver.vilagon { torzsek[2]!!.meghivottak.add(en) }
        frissit()
        varSzovegre(s(R.string.ip_kapott_meghivok, 1))
        gorget("Hajnali Hollok [HH]")
        // With a pending invite, the open tribe offers accept instead of the direct join button.
        assertFalse(latszik(s(R.string.klan_belepek)))
        megnyom(s(R.string.elfogadom))
        varSzovegre(s(R.string.siker_beleptel, "Hajnali Hollok"))
        assertEquals(2L, jatekos.torzs)
    }

    // 14. TRIBE vezetőként: alapítás, bemutatkozás, nyitás és zárás, jelentkezés elbírálása, fórum, körlevél, meghívás.
    @Test fun klanVezetokent() {
        // A second account is registered first, so there is an applicant to accept and a member to
        // receive the circular.
        szerver.regisztral("Endre", "endre123")
        belep()
        kepernyo(Screen.TRIBE)
        mezo(s(R.string.nev)).performTextInput("Tesztvar")
        mezo(s(R.string.rovidites)).performTextInput("TV")
        megnyom(s(R.string.megalapit))
        varSzovegre(s(R.string.siker_megalapitva, "Tesztvar"))
        // The new tribe's id is read from the player's record for the server checks below.
        val id = jatekos.torzs
        gorget(s(R.string.klan_bemutatkozasa))
        mezo(s(R.string.szoveg)).performTextInput("Udv")
        megnyom(s(R.string.mentes))
        varSzovegre(s(R.string.a_klan_bemutatkozasa_elmentve))
        megnyom(s(R.string.megnyitom_a_klant))
        varSzovegre(s(R.string.a_klan_mostantol_nyitott))
        megnyom(s(R.string.lezarom_a_klant))
        varSzovegre(s(R.string.a_klan_mostantol_zart))
        szerver.vilagon {
            val t = torzsek[id]!!
            // The profile is saved, and the tribe was closed again after being opened, so nyitott
            // is false.
            assertEquals("Udv" to false, t.profil to t.nyitott)
            // The application is inserted on the server and appears only after frissit.
            t.jelentkezesek.add(TribeApplication("Endre", "Felveszel?", ora()))
        }
        frissit()
        gorget("Felveszel?")
        megnyom(s(R.string.felveszem))
        varSzovegre(s(R.string.felvetted_a_klanba, "Endre"))
        // Accepting puts the applicant into the founded tribe.
        assertEquals(id, szerver.vilagon { jatekos("Endre")!!.torzs })

        ful(R.string.forum)
        megnyom(s(R.string.uj_bejegyzes))
        mezo(s(R.string.cim)).performTextInput("Gyules")
        mezo(s(R.string.szoveg)).performTextInput("Este nyolckor")
        megnyom(s(R.string.kuldes))
        varSzovegre(s(R.string.a_bejegyzes_kikerult))
        varSzovegre("Este nyolckor")

        ful(R.string.meghivok)
        megnyom(s(R.string.korlevel_irasa))
        mezo(s(R.string.targy)).performTextInput("Hir")
        mezo(s(R.string.uzenet)).performTextInput("Holnap tamadunk")
        megnyom(s(R.string.kikuldom))
        varSzovegre(s(R.string.a_korlevel_kiment_a_klannak))
        // The circular arrives as a letter to the other member with the given subject.
        assertTrue(szerver.vilagon { levelek.any { it.to == "Endre" && it.subject == "Hir" } })
        gorget(s(R.string.jatekos_neve))
        mezo(s(R.string.jatekos_neve)).performTextInput("Dorottya")
        megnyom(s(R.string.meghiv))
        varSzovegre(s(R.string.siker_meghivva, "Dorottya"))
    }

    // 14. TRIBE diplomácia: viszony beállítása és törlése, hadüzenet, békeajánlat, a másik fél békéjének elfogadása.
    @Test fun diplomaciaEsHaboru() {
        val en = nev
        // The player is made founder and member of tribe 1 on the server before sign-in, so the
        // diplomacy controls are available.
        szerver.vilagon { torzsek[1]!!.apply { alapito = en; tagok.add(en) }; jatekos(en)!!.torzs = 1 }
        // A lambda, so each call reads the tribe afresh from the server.
        val vf = { szerver.vilagon { torzsek[1]!! } }
        belep()
        kepernyo(Screen.TRIBE)
        megnyom(s(R.string.diplomacia))
        varSzovegre(s(R.string.nincs_bejegyzett_viszony))
        mezo(s(R.string.klan_azonositoja)).performTextInput("2")
        megnyom(s(R.string.megnemtamadasi))
        megnyom(s(R.string.beallit))
        varSzovegre(s(R.string.a_viszony_frissitve))
        // The non-aggression relation toward tribe 2 is stored under key 2 as nap.
        assertEquals("nap", vf().viszonyok[2L])
        gorget(s(R.string.torol))
        megnyom(s(R.string.torol))
        // Deleting a relation is confirmed by polling the server rather than by a message.
        compose.waitUntil(30_000) { vf().viszonyok.isEmpty() }
        gorget(s(R.string.nincs_bejegyzett_viszony))

        gorget(s(R.string.hadat_uzen))
        megnyom(s(R.string.hadat_uzen))
        varSzovegre(s(R.string.hadat_uzensz))
        megerosit(s(R.string.haduzenet))
        // War is declared on tribe 2, which the success message names.
        varSzovegre(s(R.string.siker_haduzenet, "Hajnali Hollok"))
        gorget(s(R.string.beket_ajanlok))
        megnyom(s(R.string.beket_ajanlok))
        varSzovegre(s(R.string.bekeajanlat_elkuldve))
        gorget(s(R.string.beket_ajanlottatok_a_masik_klan_valaszara))

        // A másik klán is békét ajánl; a háborúk a diplomácia fül újranyitásakor töltődnek.
        szerver.vilagon { haboruk.single().bekeAjanlo = 2 }
        // Switching to another tab and back reopens diplomacy, and that reloads the wars.
        ful(R.string.tagok)
        ful(R.string.diplomacia)
        gorget(s(R.string.a_masik_klan_beket_ajanlott))
        megnyom(s(R.string.elfogadom))
        varSzovegre(s(R.string.a_haboru_lezarult))
        gorget(s(R.string.nincs_futo_haboru))
    }
}
