/*
 * Checks the notifications screen against notifications seeded on the server: the list, marking
 * all as read, and where tapping one leads. Read state is asserted on the server as well as on
 * screen, and olvasott is polled inside waitUntil so the request has time to take effect. Each tap
 * case first returns to the list through ertesitesekre, which also waits for the title.
 */
package hu.mitedor.android

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Értesítések (13. feladat): lista, egy vagy mind olvasottra, koppintásra a céljuk. */
class ErtesitesekTest : AppTeszt() {

    /** A stand-in állapota; előbb a fő szál feladatai lefutnak (a jelölés kérése a fő szálon indul tovább). */
    private fun olvasott(id: Long): Boolean {
        compose.waitForIdle()
        return szerver.vilagon { ertesitesek.first { it.n.id == id }.n.read }
    }

    private fun ertesitesekre() {
        kepernyo(Screen.NOTIFICATIONS)
        cimLesz(s(R.string.ertesitesek))
    }

    // 13. A lista a szerver értesítéseit mutatja olvasatlanként; a „Mind olvasott” mindet olvasottra teszi.
    @Test fun ertesitesekMindOlvasott() {
        szerver.ertesites(nev, "victory", "A Vasfarkasok a győzelem küszöbén")
        belep()
        ertesitesekre()
        varSzovegre("A Vasfarkasok a győzelem küszöbén")
        varSzovegre("Üdvözlünk a Mitedor világában, $nev!")
        // Two unread labels: the notification added above plus the welcome notification, which the
        // list also shows.
        assertEquals(2, compose.onAllNodes(hasText(s(R.string.olvasatlan))).fetchSemanticsNodes().size)

        // Requiring a click action limits the match to the button among nodes that carry the same
        // text.
        compose.onNode(hasText(s(R.string.mind_olvasott)) and hasClickAction()).performClick()
        varSzovegre(s(R.string.az_ertesitesek_olvasottak))
        compose.waitUntil(10_000) { !latszik(s(R.string.olvasatlan)) }
        assertTrue(szerver.vilagon { ertesitesek.filter { it.tulaj == nev }.all { it.n.read } })
    }

    // Koppintásra az értesítés olvasott lesz, és a fajtája szerinti helyre visz: győzelem → a rangsor
    // „világ” módja, játékmester → ügyfélszolgálat; ismeretlen fajta → marad a listán.
    @Test fun koppintasCelja() {
        val gyozelem = szerver.ertesites(nev, "victory", "Győzelmi verseny")
        val ismeretlen = szerver.ertesites(nev, "news", "Újdonság")
        // The welcome notification is not created by this test, so its id is found on the server
        // by owner and the gm type.
        val gm = szerver.vilagon { ertesitesek.first { it.tulaj == nev && it.n.type == "gm" }.n.id }
        belep()

        ertesitesekre()
        megnyom("Győzelmi verseny")
        cimLesz(s(R.string.rangsor))
        // A victory notification opens the ranking with its world mode already selected, not just
        // the ranking screen.
        compose.onNode(hasText(s(R.string.a_vilag)) and hasClickAction()).assertIsSelected()
        compose.waitUntil(30_000) { olvasott(gyozelem) }

        ertesitesekre()
        megnyom("Üdvözlünk a Mitedor világában, $nev!")
        cimLesz(s(R.string.ugyfelszolgalat))
        compose.waitUntil(30_000) { olvasott(gm) }

        ertesitesekre()
        megnyom("Újdonság")
        compose.waitUntil(30_000) { olvasott(ismeretlen) }
        // An unknown type is still marked read, and since it has no destination the screen stays
        // on the list, which the title check confirms.
        compose.waitUntil(30_000) { !latszik(s(R.string.olvasatlan)) }
        compose.onNodeWithTag("cim").assertTextContains(s(R.string.ertesitesek))
    }
}
