package hu.mitedor.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import hu.mitedor.core.model.SupportMessage
import hu.mitedor.core.model.SupportTicket
import hu.mitedor.stubs.szerver.Ugy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class UgyfelszolgalatTest : AppTeszt() {
    /** A képernyő gombja (a felugró üzenet „Close” gombja nem számít). */
    private fun kepernyoGomb(felirat: String) = compose.onNode(hasText(felirat) and hasClickAction() and !hasAnyAncestor(hasTestTag("uzenet")))

    // 29. SUPPORT: ügy nyitása, válasz, lezárás.
    @Test fun ugyetNyitValaszolLezar() {
        belep()
        kepernyo(Screen.SUPPORT)
        gorget(s(R.string.meg_nincs_ugyed))
        megnyom("Bug")
        mezo(s(R.string.targy)).performTextInput("Eltunt sereg")
        mezo(s(R.string.mi_tortent_es_mit_vartal_helyette)).performTextInput("Nem jott haza.")
        megnyom(s(R.string.ugy_megnyitasa))
        varSzovegre(s(R.string.megkaptuk_a_valaszt_ertesitesben_is_megkapod))
        gorget("Eltunt sereg")
        megnyom("Eltunt sereg")
        varSzovegre("Nem jott haza.")
        gorget(s(R.string.valasz_vagy_pontositas))
        mezo(s(R.string.valasz_vagy_pontositas)).performTextInput("Meg mindig nincs.")
        megnyom(s(R.string.elkuldom))
        varSzovegre(s(R.string.elkuldtuk))
        gorget("Meg mindig nincs.")
        gorget(s(R.string.lezarom))
        // The button is scrolled into view and then clicked through its OnClick semantics action
        // on the node kepernyoGomb picks, so a same-labelled node elsewhere is not hit.
        kepernyoGomb(s(R.string.lezarom)).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        varSzovegre(s(R.string.az_ugy_lezarva))
        gorget(s(R.string.lezart))
        // The server holds exactly one ticket, now closed, with two messages: the opening text and
        // the reply.
        assertEquals("closed" to 2, szerver.vilagon { ugyek.single().t.run { status to thread.size } })
        gorget(s(R.string.vissza_az_ugyekhez))
        megnyom(s(R.string.vissza_az_ugyekhez))
        varSzovegre(s(R.string.uj_ugy))
    }

    /** Három nyitott ügy mellett nem nyitható új; a megválaszolt ügy így látszik; a betelt ügyre nem lehet válaszolni. */
    @Test fun korlatokEsAllapotok() {
        szerver.vilagon {
            val most = ora()
            // Each seeded ticket is open, stamped with the current world time, and holds one
            // message whose sender is utolso; the last argument says whether it can still take
            // replies.
            fun ugy(targy: String, utolso: String, valaszolhato: Boolean) = ugyek.add(Ugy(nev, SupportTicket(ujId(), targy, "bug", "Bug", "open",
                most, most, 1, utolso, listOf(SupportMessage(utolso, "$targy szoveg", most)), valaszolhato)))
            // Elso was last written by the player and Masodik by gm, so Masodik shows as answered;
            // Harmadik was written by the player but cannot take replies.
            ugy("Elso", nev, true); ugy("Masodik", "gm", true); ugy("Harmadik", nev, false)
        }
        belep()
        kepernyo(Screen.SUPPORT)
        // The three seeded open tickets reach the limit of 3 that the notice names.
        varSzovegre(s(R.string.ip_egyszerre_nyitott_ugyed_lehet_vard, 3))
        megnyom("Bug")
        mezo(s(R.string.targy)).performTextInput("Negyedik")
        mezo(s(R.string.mi_tortent_es_mit_vartal_helyette)).performTextInput("Meg egy.")
        // The form still accepts input, but its submit button stays disabled while the limit is
        // reached.
        kepernyoGomb(s(R.string.ugy_megnyitasa)).performScrollTo().assertIsNotEnabled()
        gorget("Masodik")
        varSzovegre(s(R.string.megvalaszolt))
        gorget("Harmadik")
        megnyom("Harmadik")
        gorget(s(R.string.ez_az_ugy_betelt_ha_van))
        // For the full ticket neither the reply field nor the send button is on screen.
        assertFalse(latszik(s(R.string.valasz_vagy_pontositas)) || latszik(s(R.string.elkuldom)))
    }
}
