/*
 * Checks the events calendar screen: its four sections, the remaining-time text of a running event
 * and an upcoming event, and how recurring events show their weekday and hour. The server clock is
 * pinned to the mutable field most. A test moves time by changing most and then triggering the
 * frissites reload, so the new text appears without any real waiting.
 */
package hu.mitedor.android

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import hu.mitedor.core.model.EventKind
import org.junit.Test

/** EVENTS (naptár): futó, közelgő, elmúlt és ismétlődő események, időszövegeik. */
class NaptarTest : AppTeszt() {
    /** A szerver órája áll: a teszt lépteti. */
    private var most = System.currentTimeMillis() / 1000
    /**
     * The server reads most each time it asks the clock, so assigning most moves server time for
     * everything that follows.
     */
    override val szerverOra: () -> Long = { most }

    private val nap = 86400L

    // 23. A négy szakasz a szerver eseményeivel.
    @Test fun esemenyekNegySzakaszban() {
        belep()
        kepernyo(Screen.EVENTS)
        varSzovegre("Harvest festival")
        for (szoveg in listOf(
            s(R.string.most_zajlik), "Harvest festival", s(R.string.keszulj), "Martyrs' week",
            s(R.string.elmult), "Winter fair", s(R.string.visszatero_esemenyek),
            s(R.string.hetfo) + " 18:00", s(R.string.pentek) + " 20:00", s(R.string.alkalmi),
        )) gorget(szoveg)
    }

    /** A futó esemény vége és a közelgő kezdete (mindkettő kezdet + 2 nap) nap / óra / perc / „hamarosan” alakban. */
    @Test fun esemenySorHatralevoIdo() {
        val kezdet = szerver.vilagon { kezdet }
        belep()
        kepernyo(Screen.EVENTS)
        // Both events fall due at kezdet + 2 days. At 1.5 days left the text reads 1 day, 9000 s
        // (2.5 h) reads 2 hours, 630 s (10.5 min) reads 10 minutes and 30 s reads soon, so the
        // remaining time is rounded down to its largest whole unit.
        for ((ido, szoveg) in listOf(
            kezdet + nap / 2 to s(R.string.ip_nap_mulva, 1),
            kezdet + 2 * nap - 9000 to s(R.string.ip_ora_mulva, 2),
            kezdet + 2 * nap - 630 to s(R.string.ip_perc_mulva, 10),
            kezdet + 2 * nap - 30 to s(R.string.hamarosan),
        )) {
            most = ido
            // The new clock value only shows after a reload, which the element tagged frissites
            // starts.
            compose.onNodeWithTag("frissites").performClick()
            gorget(s(R.string.vege) + ": " + szoveg)
            // The running event's end and the upcoming event's start share the same moment, so one
            // time string serves both rows.
            gorget(s(R.string.kezdes) + ": " + szoveg)
        }
    }

    /** Az ismétlődő események napja: a négy saját szövegű nap, a többi a java.time nevével, óra nélkül, nap nélkül. */
    @Test fun naptarNapSzovegek() {
        // Each name maps to a (weekday, hour) pair. Sunday is given as both 0 and 7; a null
        // weekday stands for an event with no fixed day, and a null hour for one with no time.
        val fajtak = mapOf(
            "Vasárnap (0)" to (0 to 9), "Vasárnap (7)" to (7 to null), "Kedd" to (2 to 21), "Csütörtök" to (4 to 0),
            "Szombat" to (6 to 12), "Nap nélkül" to (null to null), "Csak óra" to (null to 6),
        )
        szerver.vilagon { fajtak.forEach { (nev, t) -> esemenyFajtak += EventKind(nev, nev, "", 3600, true, t.first, t.second) } }
        belep()
        kepernyo(Screen.EVENTS)
        // Sunday and Thursday use the app's own strings, while Tuesday and Saturday come out as
        // English java.time names. Hour 0 still prints as 00:00, so only a null hour hides the
        // time, and a null day shows the recurring label.
        for (szoveg in listOf(
            s(R.string.vasarnap) + " 09:00", s(R.string.vasarnap), "Tuesday 21:00", s(R.string.csutortok) + " 00:00",
            "Saturday 12:00", s(R.string.ismetlodo), s(R.string.ismetlodo) + " 06:00",
        )) gorget(szoveg)
    }
}
