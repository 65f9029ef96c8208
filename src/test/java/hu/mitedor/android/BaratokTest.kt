/*
 * Exercises friends and the block list on the profile's connections tab, checking after each
 * action that the server's lists changed. tarsas takes a snapshot of the player's friends,
 * incoming requests, outgoing requests and blocked names, in that order, so tarsas()[2] is the
 * outgoing list and tarsas()[3] the blocked list. Every action is followed by a wait for its
 * on-screen message before the server is read.
 */
package hu.mitedor.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

/** Barátok és tiltólista a profil Kapcsolatok fülén (a 32. feladat része). */
class BaratokTest : AppTeszt() {
    /** A két „Játékos neve” mező közül az [index]-ediket tölti ki (0: barát, 1: tiltás), és megnyomja a [gomb]ot. */
    private fun nevvel(index: Int, nev: String, gomb: String) {
        varSzovegre(s(R.string.jatekos_neve))
        // The two name fields share one label, so they are told apart by position; scrolling first
        // brings the lower field into view.
        compose.onAllNodes(hasSetTextAction() and hasText(s(R.string.jatekos_neve)))[index].performScrollTo().performTextInput(nev)
        megnyom(gomb)
    }

    private fun tarsas() = szerver.vilagon {
        val j = jatekos(nev)!!
        listOf(j.baratok.toList(), j.bejovoKeres.toList(), j.kimenoKeres.toList(), j.tiltott.toList())
    }

    // 32 (barátok, tiltólista): Csilla kérésének elfogadása, Bator kérésének elutasítása, jelölés és
    // visszavonás, barát törlése, tiltás és feloldás; a lista a szerver állapotát követi.
    @Test fun baratokEsTiltolista() {
        // Adds a second incoming request and keeps both sides consistent: the sender's outgoing
        // set and the player's incoming set.
        szerver.vilagon { jatekos("Bator")!!.kimenoKeres.add(nev); jatekos(nev)!!.bejovoKeres.add("Bator") }
        belep()
        kepernyo(Screen.PROFILE)
        megnyom(s(R.string.kapcsolatok))
        varSzovegre("Csilla")

        megnyom(s(R.string.elfogad)) // Csilla kérése az első
        varSzovegre("Marked as a friend.")
        varSzovegre(s(R.string.ip_baratok, 1))
        // The remaining request is the one added above, and rejecting it empties the incoming
        // section.
        megnyom(s(R.string.elutasit))
        compose.waitUntil(10_000) { !latszik(s(R.string.bejovo_keres)) }
        // Accepting made one friend, and rejecting left no pending request in either direction.
        assertEquals(listOf(listOf("Csilla"), emptyList(), emptyList(), emptyList<String>()), tarsas())

        nevvel(0, "Dorottya", s(R.string.baratnak_jelol))
        varSzovegre(s(R.string.elkuldott_keres))
        assertEquals(listOf("Dorottya"), tarsas()[2])
        // The outgoing request is withdrawn before the friend is deleted, so only the friend is
        // left to remove.
        megnyom(s(R.string.visszavon))
        compose.waitUntil(10_000) { !latszik(s(R.string.elkuldott_keres)) }

        megnyom(s(R.string.torol))
        varSzovegre(s(R.string.meg_nincs_baratod))

        nevvel(1, "Bator", s(R.string.letilt))
        varSzovegre(s(R.string.siker_letiltva))
        assertEquals(listOf("Bator"), tarsas()[3])
        megnyom(s(R.string.felold))
        varSzovegre(s(R.string.tiltolista_ures))
        assertEquals(listOf(emptyList<String>(), emptyList(), emptyList(), emptyList()), tarsas())
    }
}
