/*
 * Drives the mail screen through a full round: reading a message the server delivered, reporting
 * it, deleting it, writing a new one and checking the sent folder. Each UI step is followed by a
 * check on the server world, so the test fails if the screen shows success while the server state
 * stays unchanged.
 */
package hu.mitedor.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LevelekTest : AppTeszt() {
    // 12. MAIL: beérkezett levél olvasása és bejelentése, törlés, új levél írása, elküldött mappa.
    @Test fun olvasasBejelentesTorlesIras() {
        // The returned id is kept so this exact message can be found on the server after deletion.
        val id = szerver.level("Bator", nev, "Szia", "Holnap támadunk.")
        belep()
        kepernyo(Screen.MAIL)
        megnyom("Szia")
        varSzovegre("Holnap támadunk.")
        gorget(s(R.string.ezt_az_uzenetet_bejelentem))
        megnyom(s(R.string.ezt_az_uzenetet_bejelentem))
        gorget(s(R.string.mi_a_baj_ezzel_az_uzenettel))
        mezo(s(R.string.mi_a_baj_ezzel_az_uzenettel)).performTextInput("Fenyegetés")
        gorget(s(R.string.bejelentes_elkuldese))
        megnyom(s(R.string.bejelentes_elkuldese))
        varSzovegre(s(R.string.a_bejelentest_a_jatekmester_megnezi))
        assertEquals(1, szerver.vilagon { jatekos(nev)!!.bejelentesek })

        gorget(s(R.string.torles))
        megnyom(s(R.string.torles))
        // Waits up to 15 seconds for the body text to vanish, then checks that the message still
        // exists on the server with deletedByRecipient set, rather than being removed from the
        // list.
        compose.waitUntil(15_000) { !latszik("Holnap támadunk.", substring = true) }
        assertTrue(szerver.vilagon { levelek.single { it.id == id }.deletedByRecipient })

        megnyom(s(R.string.uj_uzenet))
        irj(s(R.string.cimzett), "Csilla")
        irj(s(R.string.targy), "Gyűlés")
        irj(s(R.string.uzenet), "Este nyolckor.")
        megnyom(s(R.string.kuldes))
        varSzovegre(s(R.string.az_uzenet_elment))
        megnyom(s(R.string.elkuldve))
        varSzovegre("Gyűlés")
        assertTrue(latszik(s(R.string.ip_cimzett, "Csilla")))
        // The sent message is looked up by its recipient, and its body must match what was typed.
        assertEquals("Este nyolckor.", szerver.vilagon { levelek.single { it.to == "Csilla" }.body })
    }

    private fun irj(cimke: String, szoveg: String) {
        varSzovegre(cimke)
        // Several nodes can carry the label text, so only the first node that accepts text input
        // is typed into.
        compose.onAllNodes(hasSetTextAction() and hasText(cimke))[0].performTextInput(szoveg)
    }
}
