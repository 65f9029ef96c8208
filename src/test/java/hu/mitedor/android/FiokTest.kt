/*
 * Covers sign-in, account creation and staying signed in by driving the start screen and checking
 * both the messages shown and the server's player and session records. The server's own error text
 * is matched as literal English, while the unreachable-server message comes from a string
 * resource. Stopping and restarting the server with leallit and indit lets one test cover both the
 * offline and the recovered path without relaunching.
 */
package hu.mitedor.android

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

/** Belépés, regisztráció, bejelentkezve maradás (1–3. feladat). */
class FiokTest : AppTeszt() {

    /**
     * Requiring a click action limits the match to the button, which the enabled-state assertions
     * need.
     */
    private fun belepoGomb(felirat: String) = compose.onNode(hasText(felirat) and hasClickAction())

    // 1. Belépés: üres mezőkkel a gomb tiltott; hibás jelszó és elérhetetlen szerver üzenete; helyes jelszóval a játék.
    @Test fun belepesHibakutan() {
        indit()
        varSzovegre(s(R.string.belepes))
        belepoGomb(s(R.string.belepes)).assertIsNotEnabled()
        mezo(s(R.string.kiszolgalo_cime)).performTextInput(szerver.cim)
        mezo(s(R.string.jatekosnev)).performTextInput(nev)
        // Address and name alone still leave the button disabled; it becomes enabled only once the
        // password is filled, so all three fields are required.
        belepoGomb(s(R.string.belepes)).assertIsNotEnabled()
        mezo(s(R.string.jelszo)).performTextInput("rossz")
        belepoGomb(s(R.string.belepes)).assertIsEnabled()

        gomb(s(R.string.belepes))
        varSzovegre("Wrong user name or password.")

        // The same form is resubmitted with the server stopped, so reachability is the only
        // difference from the previous attempt.
        szerver.leallit()
        gomb(s(R.string.belepes))
        varSzovegre(s(R.string.a_kiszolgalo_nem_erheto_el_ellenorizd))

        szerver.indit()
        mezo(s(R.string.jelszo)).performTextClearance()
        mezo(s(R.string.jelszo)).performTextInput(jelszo)
        gomb(s(R.string.belepes))
        varTagra("nav.OVERVIEW")
    }

    // 2. Regisztráció: foglalt név hibája, majd új fiókkal a játék nyílik.
    @Test fun regisztracio() {
        indit()
        gomb(s(R.string.meg_nincs_szamlam_ujat_nyitok))
        mezo(s(R.string.kiszolgalo_cime)).performTextInput(szerver.cim)
        mezo(s(R.string.jatekosnev)).performTextInput(nev)
        mezo(s(R.string.uj_jelszo)).performTextInput("ujjelszo")
        gomb(s(R.string.szamlat_nyitok))
        // The name nev already exists on the server, so the first attempt is refused as taken.
        varSzovegre("This name is already taken.")

        mezo(s(R.string.jatekosnev)).performTextClearance()
        mezo(s(R.string.jatekosnev)).performTextInput("Ujonc")
        gomb(s(R.string.szamlat_nyitok))
        varTagra("nav.OVERVIEW")
        // The new account exists on the server under the replacement name.
        assertNotNull(szerver.vilagon { jatekos("Ujonc") })
    }

    // 3. Bejelentkezve maradás: a következő indítás a mentett címmel és tokennel rögtön a játékot nyitja;
    // ha a szerver már nem fogadja el a tokent, a belépő képernyő jön, és a következő indítás is ott kezd.
    @Test fun ujraindulasBelepveMarad() {
        belep()
        // Closing the scenario and launching again acts as a cold start that must reuse the stored
        // address and token.
        jelenet?.close()
        indit()
        varTagra("nav.OVERVIEW")
        assertFalse(latszik(s(R.string.jatekosnev)))
        // Nem lépett be újra: a szerveren egyetlen munkamenete van.
        assertEquals(1, szerver.vilagon { munkamenetek.values.count { it.jatekos == nev } })

        // Clearing all server sessions invalidates the stored token; after refresh the app falls
        // back to the sign-in screen, and the next launch must start there too.
        szerver.vilagon { munkamenetek.clear() }
        compose.onNodeWithTag("frissites").performClick()
        varSzovegre(s(R.string.jatekosnev))
        jelenet?.close()
        indit()
        varSzovegre(s(R.string.jatekosnev))
        // The address field is still prefilled, so only the token is dropped, not the remembered
        // address.
        compose.onNode(hasSetTextAction() and hasText(szerver.cim)).assertExists()
    }
}
