/*
 * Covers the reports screen against reports seeded on the server, plus two pure helpers: a
 * report's outcome from its owner's side, and the grouping of reports into days. The UI test goes
 * through folders, opening, sharing and revoking, single delete and delete-all, and checks the
 * server's shares and reports after each. The grouping test builds timestamps with mp in a fixed
 * zone, so each report falls on a known day relative to now.
 */
package hu.mitedor.android

import hu.mitedor.android.ui.JelentesNap
import hu.mitedor.android.ui.Kimenet
import hu.mitedor.android.ui.jelentesKimenete
import hu.mitedor.android.ui.jelentesNapokra
import hu.mitedor.core.model.Report
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JelentesekTest : AppTeszt() {
    /**
     * Returns the id the server assigns, which is used below to find the share created for that
     * report.
     */
    private fun jelentes(r: Report) = szerver.jelentes(nev, r)

    // 11. REPORTS: mappák, megnyitás, megosztás és visszavonás, törlés, az összes törlése.
    @Test fun mappakMegnyitasMegosztasTorles() {
        val tamadas = jelentes(Report(type = "attack", folder = "battle", ownerRole = "attacker", subject = "Támadás A", won = true,
            attacker = nev, defender = "Bator", target = "Bator vara", sent = mapOf("axe" to 10), losses = mapOf("axe" to 2), lootWood = 100))
        jelentes(Report(type = "spy", folder = "spy", ownerRole = "attacker", subject = "Kémkedés B", won = false))
        belep()
        kepernyo(Screen.REPORTS)
        varSzovegre("Támadás A")
        varSzovegre(s(R.string.jelentes_ma))
        megnyom(s(R.string.kemkedes))
        varSzovegre("Kémkedés B")
        // Switching to the spy folder must hide the battle report; waiting for it to vanish keeps
        // the test from asserting on the old list.
        compose.waitUntil(15_000) { !latszik("Támadás A") }
        megnyom(s(R.string.osszes))
        megnyom("Támadás A")
        gorget(s(R.string.a_csata_korulmenyei))

        gorget(s(R.string.megosztom))
        megnyom(s(R.string.megosztom))
        varSzovegre(s(R.string.a_jelentes_megosztva))
        // The share address is read from the server and must appear on screen, matched as part of
        // a longer text.
        val cim = szerver.vilagon { megosztasok[tamadas] }!!
        gorget(cim, substring = true)
        megnyom(s(R.string.visszavonom))
        varSzovegre(s(R.string.a_megosztas_visszavonva))
        assertTrue(szerver.vilagon { megosztasok.isEmpty() })

        gorget(s(R.string.torles))
        megnyom(s(R.string.torles))
        varSzovegre(s(R.string.a_jelentes_torolve))
        varSzovegre("Kémkedés B")
        // After deletion only the other report remains in the all folder.
        assertTrue(!latszik("Támadás A"))

        megnyom(s(R.string.osszes_torlese))
        varSzovegre(s(R.string.osszes_jelentes_torlese_cim))
        megnyom(s(R.string.torles))
        varSzovegre(s(R.string.ebben_a_mappaban_nincs_jelentes))
        assertEquals(0, szerver.vilagon { jelentesek.count { it.tulaj == nev } })
    }

    /** A kimenet a tulajdonos szemszögéből (a `won` a támadó győzelme), és a jelentések napokra bontása. */
    @Test fun kimenetEsNapokraBontas() {
        fun tamadas(szerep: String, won: Boolean, conquered: Boolean = false) =
            jelentesKimenete(Report(type = "attack", ownerRole = szerep, won = won, conquered = conquered))
        // won means the attacker won, so a defender's outcome is flipped: won=true is a defeat and
        // won=false a victory.
        assertEquals(Kimenet.GYOZELEM, tamadas("attacker", won = true))
        assertEquals(Kimenet.VERESEG, tamadas("attacker", won = false))
        assertEquals(Kimenet.VERESEG, tamadas("defender", won = true))
        assertEquals(Kimenet.GYOZELEM, tamadas("defender", won = false))
        // A conquest overrides the plain result: the attacker gets HODITAS and the defender
        // FALUVESZTES.
        assertEquals(Kimenet.HODITAS, tamadas("attacker", won = true, conquered = true))
        assertEquals(Kimenet.FALUVESZTES, tamadas("defender", won = true, conquered = true))
        // Spy reports map to KEMKEDES whatever won says, and unknown types such as trade fall to
        // EGYEB.
        assertEquals(Kimenet.KEMKEDES, jelentesKimenete(Report(type = "spy", won = true)))
        assertEquals(Kimenet.TAMOGATAS, jelentesKimenete(Report(type = "support")))
        assertEquals(Kimenet.EGYEB, jelentesKimenete(Report(type = "trade", won = true)))

        val zona = ZoneId.of("Europe/Budapest")
        fun mp(nap: LocalDate, ora: Int) = nap.atTime(ora, 0).atZone(zona).toEpochSecond()
        val ma = LocalDate.of(2024, 3, 31)
        // Now is 10:00 on ma; report ids 1 to 6 are at ma 9:00, the day before 23:00, ma 0:00, the
        // day before 0:00, two days before 23:00, and nine days before 12:00.
        val most = mp(ma, 10)
        val r = listOf(mp(ma, 9), mp(ma.minusDays(1), 23), mp(ma, 0), mp(ma.minusDays(1), 0), mp(ma.minusDays(2), 23), mp(ma.minusDays(9), 12))
            .mapIndexed { i, t -> Report(id = i + 1L, createdAt = t) }
        val napok = jelentesNapokra(r, most, zona)
        // Keys run newest day first: today, yesterday, then older days as dates.
        assertEquals(listOf(JelentesNap.Ma, JelentesNap.Tegnap, JelentesNap.Datum(ma.minusDays(2)), JelentesNap.Datum(ma.minusDays(9))), napok.keys.toList())
        // Within a day the input order is kept, so today holds 1 then 3 and yesterday 2 then 4,
        // without re-sorting by time.
        assertEquals(listOf(listOf(1L, 3L), listOf(2L, 4L), listOf(5L), listOf(6L)), napok.values.map { l -> l.map { it.id } })
        // Ugyanaz a pillanat más zónában más napra esik.
        assertEquals(JelentesNap.Tegnap, jelentesNapokra(listOf(Report(createdAt = mp(ma, 0))), most, ZoneId.of("UTC")).keys.single())
    }
}
