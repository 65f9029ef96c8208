/*
 * Covers the settings screen: signing another device out, vacation, the invite code, reporting a
 * player, restarting in a new village, and deleting the account. beallitasokra opens the screen
 * and waits for its title. beir finds a field by its label, scrolls to it, clears it and types
 * into it, taking an index when the same label appears more than once. Each test then checks the
 * server world, so the screen's messages and the stored state are verified together.
 */
package hu.mitedor.android

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import hu.mitedor.stubs.szerver.munkamenetNyit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Beállítások (17. feladat): eszközök, szabadság, meghívó, bejelentés, újrakezdés, fióktörlés. */
class BeallitasokTest : AppTeszt() {

    private fun beallitasokra() {
        kepernyo(Screen.SETTINGS)
        cimLesz(s(R.string.beallitasok))
    }

    /** Beír egy mezőbe (a felirata szerint), előbb kiürítve. */
    private fun beir(felirat: String, szoveg: String, index: Int = 0) {
        varSzovegre(felirat)
        // Fields that share a label come in on-screen order, so index 1 selects the second of
        // them.
        val m = compose.onAllNodes(hasSetTextAction() and hasText(felirat))[index]
        m.performScrollTo()
        m.performTextClearance()
        m.performTextInput(szoveg)
    }

    // 17. Egy másik eszköz kiléptetése, szabadság kérése és visszavonása (utána a szerver nem enged újat),
    // a meghívókód, és egy játékos bejelentése.
    @Test fun beallitasok() {
        // Opens an extra session for the player before login, which makes the login's own session
        // the newer one.
        szerver.vilagon { munkamenetNyit(jatekos(nev)!!, "Pixel 7") }
        belep()
        beallitasokra()

        // A „Pixel 7” a régebbi munkamenet: az első kiléptető gomb az övé.
        varSzovegre("Pixel 7")
        megnyom(s(R.string.kileptet), 0)
        varSzovegre(s(R.string.az_eszkoz_kileptetve))
        compose.waitUntil(10_000) { !latszik("Pixel 7") }
        // Only the session created by the login remains for this player.
        assertEquals(1, szerver.vilagon { munkamenetek.values.count { it.jatekos == nev } })

        beir(s(R.string.ip_hany_napra, 14), "3")
        megnyom(s(R.string.szabadsagra_megyek))
        varSzovegre(s(R.string.a_szabadsag_bejegyezve))
        varSzovegre(s(R.string.megsem_megyek))
        // Three days requested gives 3 × 86400 = 259200 s between the start and the end of the
        // vacation.
        assertEquals(3 * 86400L, szerver.vilagon { jatekos(nev)!!.let { it.szabadsagVege - it.szabadsagKezd } })
        megnyom(s(R.string.megsem_megyek))
        varSzovegre(s(R.string.a_szabadsag_visszavonva))
        // After the cancellation the server's refusal text shows in the formatted hint, and the
        // request button becomes disabled.
        varSzovegre(s(R.string.ip_most_nem_kerheto, "A vacation cannot be requested now."))
        compose.onNode(hasText(s(R.string.szabadsagra_megyek)) and hasClickAction()).assertIsNotEnabled()

        varSzovegre("MIT-TESZTELEK")

        beir(s(R.string.kit_jelentesz_be), "Bator")
        megnyom("Cheating")
        beir(s(R.string.mi_a_baj_ezzel_a_tartalommal), "Botot használ")
        megnyom(s(R.string.bejelentes_elkuldese))
        varSzovegre(s(R.string.a_bejelentest_a_jatekmester_megnezi))
        assertEquals(1, szerver.vilagon { jatekos(nev)!!.bejelentesek })
    }

    // Újrakezdés: hibás jelszóra a szerver hibája látszik és a falu marad; a választott égtájon (észak)
    // új falu indul, utána a kártya a szerver tiltását mutatja.
    @Test fun ujrakezdes() {
        belep()
        beallitasokra()
        // The village id before the restart, kept to compare with the one afterwards.
        val regi = szerver.vilagon { jatekos(nev)!!.aktivFalu }

        megnyom(s(R.string.egtaj_eszak))
        beir(s(R.string.a_jelszavad), "rossz", 1)
        megnyom(s(R.string.ujrakezdem))
        // The restart button opens a confirmation, which has to be accepted before anything is
        // sent.
        megerosit(s(R.string.ujrakezdem))
        varSzovegre("Wrong password.")
        // The wrong password left the active village unchanged.
        assertEquals(regi, szerver.vilagon { jatekos(nev)!!.aktivFalu })

        beir(s(R.string.a_jelszavad), jelszo, 1)
        megnyom(s(R.string.ujrakezdem))
        megerosit(s(R.string.ujrakezdem))
        varSzovegre(s(R.string.ujrakezdve))
        val uj = szerver.vilagon { aktivFalu(jatekos(nev)!!)!! }
        // North means a y below 500, and a new id shows that a fresh village was created.
        assertTrue(uj.id != regi && uj.y < 500)
        // The old village is left with no owner.
        assertNull(szerver.vilagon { falvak[regi]!!.tulaj })
    }

    // Fióktörlés: hibás jelszóra bent marad; jó jelszóval a szerveren törlődik, és az app a belépéshez tér vissza.
    @Test fun fiokTorles() {
        belep()
        beallitasokra()
        beir(s(R.string.a_jelszavad), "rossz")
        megnyom(s(R.string.fiok_torlese))
        megerosit(s(R.string.torles))
        varSzovegre("Wrong password.")

        beir(s(R.string.a_jelszavad), jelszo)
        megnyom(s(R.string.fiok_torlese))
        megerosit(s(R.string.torles))
        // The login text appearing shows that the app has returned to the login screen.
        varSzovegre(s(R.string.belepes))
        assertNull(szerver.vilagon { jatekos(nev) })
    }
}
