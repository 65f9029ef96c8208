package hu.mitedor.android

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import hu.mitedor.android.ui.vilagIndulasSzoveg
import hu.mitedor.stubs.szerver.Jatekos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VilagokTest : AppTeszt() {
    // 16. WORLDS: a világok listája, belépés egy másikba, új kezdőhely iránya a falu elvesztése után.
    @Test fun vilagValasztasEsUjKezdohely() {
        // Marks the player as needing a new start before login; after the switch this brings up
        // the direction buttons used below, and founding a village clears the flag.
        szerver.vilagon { jatekos(nev)!!.ujraKell = true }
        belep()
        kepernyo(Screen.WORLDS)
        varSzovegre("Mitedor 2")
        assertTrue(latszik(s(R.string.itt_jatszol), substring = true))
        // Bejövő támadás alatt a szerver nem vált világot; elmúltával igen.
        val tamadas = szerver.bejovoTamadas(nev)
        megnyom(s(R.string.belepek))
        varSzovegre("You cannot switch worlds now", substring = true)
        // After the refusal the player is still in w1; removing the attack command from parancsok
        // lifts the block for the second try.
        szerver.vilagon { assertEquals("w1", jatekos(nev)!!.vilag); parancsok.removeAll { it.id == tamadas } }
        megnyom(s(R.string.belepek))
        varSzovegre(s(R.string.siker_vilagvaltas, "Mitedor 2"))
        assertEquals("w2", szerver.vilagon { jatekos(nev)!!.vilag })

        val falvak = szerver.vilagon { falvai(nev).size }
        megnyom(s(R.string.eszak))
        varSzovegre(s(R.string.az_uj_falud_megalapitva))
        szerver.vilagon {
            assertEquals(falvak + 1, falvai(nev).size)
            // Choosing north puts the new village at a y below 500.
            assertTrue(falvai(nev).last().y < 500)
            assertTrue(!jatekos(nev)!!.ujraKell)
        }
        // The new-start prompt goes away asynchronously, so the test waits up to 15 seconds for it
        // to disappear.
        compose.waitUntil(15_000) { !latszik(s(R.string.uj_kezdohely)) }
    }

    /** Telítettség: a szó és a lámpa leírása a terhelés szerint; a zárt, később nyíló világ visszaszámlál. */
    @Test fun telitettsegEsNyitas() {
        szerver.vilagon {
            // With 300 players in w2 and 500 in w3, the three load bands appear: w1 at 4 of 500
            // has room, w2 at 300 is filling, and w3 at 500 is full.
            repeat(300) { jatekosok["w2j$it"] = Jatekos("w2j$it", "x", 0, "en").apply { vilag = "w2" } }
            repeat(500) { jatekosok["w3j$it"] = Jatekos("w3j$it", "x", 0, "en").apply { vilag = "w3" } }
        }
        belep()
        kepernyo(Screen.WORLDS)
        varSzovegre("Mitedor 3")
        fun sor(reszlet: String) = assertTrue(reszlet, latszik(reszlet, substring = true))
        sor("w1 · ${s(R.string.nyitott)} · ${s(R.string.ip_jatekos, 4, 500)} (${s(R.string.van_hely)})${s(R.string.itt_jatszol)}")
        sor("w2 · ${s(R.string.nyitott)} · ${s(R.string.ip_jatekos, 300, 500)} (${s(R.string.toltodik)})")
        sor("w3 · ${s(R.string.zart_2)} · ${s(R.string.ip_jatekos, 500, 500)} (${s(R.string.tele)})")
        for (szo in listOf(R.string.van_hely, R.string.toltodik, R.string.tele)) {
            // Each load word is used exactly once, as the content description of one world's lamp.
            assertEquals(1, compose.onAllNodes(hasContentDescription(s(R.string.vilag_telitettseg, s(szo)))).fetchSemanticsNodes().size)
        }
        // Egy aktív, két nyitott világ: egy „aktív” felirat, egy belépő gomb; a zárt világnál visszaszámlálás.
        assertEquals(1, compose.onAllNodes(hasText(s(R.string.aktiv))).fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodes(hasText(s(R.string.belepek))).fetchSemanticsNodes().size)
        // Either reading is accepted, because the countdown can tick over from 6 days 23 hours to
        // 7 days 0 hours between rendering and the check.
        assertTrue(latszik(s(R.string.ido_nap_ora, 6, 23)) || latszik(s(R.string.ido_nap_ora, 7, 0)))

        // Equal arguments give the plain opening text.
        assertEquals(hu.mitedor.android.uz(R.string.indul), vilagIndulasSzoveg(100, 100))
        // With 0 as the second argument, 90 061 s is 86 400 + 3 600 + 61, so it shows as 1 day 1
        // hour and the remaining 61 seconds are dropped; 7 200 s shows as 2 hours 0 minutes and 59
        // s as 0 minutes.
        assertEquals(uz(R.string.ido_nap_ora, 1L, 1L), vilagIndulasSzoveg(90_061, 0))
        assertEquals(uz(R.string.ido_ora_perc, 2L, 0L), vilagIndulasSzoveg(7_200, 0))
        assertEquals(uz(R.string.ido_perc, 0L), vilagIndulasSzoveg(59, 0))
    }
}
