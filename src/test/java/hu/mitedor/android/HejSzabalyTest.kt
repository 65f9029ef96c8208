/*
 * Unit-tests pure visibility rules of the game shell without launching the app: when the movements
 * button shows, how the quest badge and bubble key are derived, and which village the arrows step
 * to.
 */
package hu.mitedor.android

import hu.mitedor.android.ui.buborekKulcs
import hu.mitedor.android.ui.kuldetesJelveny
import hu.mitedor.android.ui.mozgasGombLathato
import hu.mitedor.android.ui.szomszedFalu
import hu.mitedor.core.model.NextQuest
import hu.mitedor.core.model.UnreadCounts
import hu.mitedor.core.model.VillageSummary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A héj láthatósági szabályai: lebegő gombok, falu-léptetés (4. feladat). */
class HejSzabalyTest {

    // Mozgás-gomb: csak mozgásnál, nem a parancs- és térképképernyőn, zárt billentyűzettel; küldetés-jelvény és -buborék.
    @Test fun lebegoGombok() {
        // Only incoming or outgoing movements count; unread quests alone do not show the button.
        val mozog = UnreadCounts(incoming = 1)
        assertTrue(mozgasGombLathato(Screen.OVERVIEW, mozog, false))
        assertTrue(mozgasGombLathato(Screen.OVERVIEW, UnreadCounts(outgoing = 2), false))
        assertFalse(mozgasGombLathato(Screen.OVERVIEW, UnreadCounts(quests = 3), false))
        // The commands and map screens hide the button, and so does an open keyboard, passed as
        // the third argument.
        assertFalse(mozgasGombLathato(Screen.COMMANDS, mozog, false))
        assertFalse(mozgasGombLathato(Screen.MAP, mozog, false))
        assertFalse(mozgasGombLathato(Screen.OVERVIEW, mozog, true))

        assertEquals(3, kuldetesJelveny(UnreadCounts(quests = 3)))
        // A negative quest count clamps to a zero badge.
        assertEquals(0, kuldetesJelveny(UnreadCounts(quests = -2)))
        // The bubble key joins id and flag as id:flag; a blank title or a missing quest yields
        // null, so no bubble is shown.
        assertEquals("q1:true", buborekKulcs(NextQuest("q1", "Fa", true)))
        assertNull(buborekKulcs(NextQuest("q1", " ", false)))
        assertNull(buborekKulcs(null))
    }

    // A falusáv nyilai körbeérnek; egy falunál nem léptetnek.
    @Test fun faluLeptetes() {
        val falvak = listOf(VillageSummary(1), VillageSummary(2, active = true), VillageSummary(3))
        // With the middle village active, +1 reaches id 3 and -1 reaches id 1; from the last
        // village +1 wraps to the first, and a single village gives null.
        assertEquals(3L, szomszedFalu(falvak, 1)!!.id)
        assertEquals(1L, szomszedFalu(falvak, -1)!!.id)
        assertEquals(1L, szomszedFalu(falvak.map { it.copy(active = it.id == 3L) }, 1)!!.id)
        assertNull(szomszedFalu(listOf(VillageSummary(1, active = true)), 1))
    }
}
