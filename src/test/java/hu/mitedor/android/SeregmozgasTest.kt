/*
 * Drives army movement end to end against a test server whose clock stays frozen until the test
 * moves it. Half an army is sent from a map village panel and resources go to the same village.
 * The outgoing army is then recalled after the clock is advanced, and a stationed support is sent
 * home, with the server's world checked after each step. The other tests call the pure helpers
 * directly.
 */
package hu.mitedor.android

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import hu.mitedor.android.ui.EgysegErtek
import hu.mitedor.android.ui.GyorsValasztas
import hu.mitedor.android.ui.SeregOsszeg
import hu.mitedor.android.ui.csuszkabol
import hu.mitedor.android.ui.gyorsan
import hu.mitedor.android.ui.melyikGyors
import hu.mitedor.android.ui.mezobol
import hu.mitedor.android.ui.oraPercMasodperc
import hu.mitedor.android.ui.seregOsszeg
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SeregmozgasTest : AppTeszt() {
    /** A szerver órája áll, a teszt lépteti: a visszafordított sereg annyi ideig tér vissza, amennyit már ment. */
    private var most = System.currentTimeMillis() / 1000
    /**
     * The lambda reads most at every call instead of capturing its value, so a later most += 300
     * is seen by the server at once.
     */
    override val szerverOra: () -> Long = { most }

    // 9. COMMANDS: sereg küldése a térkép falupaneljéről, kimenő, bejövő és állomásozó seregek, visszahívás, hazaküldés.
    @Test fun seregKuldesMozgasokVisszahivas() {
        // Two incoming commands are created and only the support is made to arrive, so the first
        // stays incoming while the support ends up stationed; both are checked later on the
        // commands screen.
        szerver.bejovoTamadas(nev)
        val tamogatas = szerver.bejovoTamadas(nev, tamado = "Csilla", egysegek = mapOf("spear" to 10), tipus = "support")
        szerver.megerkezik(tamogatas)
        belep()
        // Különben az indulás a már megnyitott térképet még egyszer, a régi középpont körül töltheti be.
        indulasVegeig()

        // A térképen keletre, majd kétszer délre: Dorottya faluja (Hollofeszek, 509|508); a fele sereg: 10 dárdás, 5 szablyás, 1 felderítő.
        kepernyo(Screen.MAP)
        varSzovegre("500|500")
        // The awaited coordinates show the step sizes: one east press moves the center 7 columns
        // (500 to 507) and each south press 5 rows (500 to 505 to 510).
        gomb(s(R.string.keletre))
        varSzovegre("507|500")
        gomb(s(R.string.delre))
        varSzovegre("507|505")
        gomb(s(R.string.delre))
        varSzovegre("507|510")
        varTagra("terkep_falu_5")
        compose.onNodeWithTag("terkep_falu_5").performClick()
        // A falupanel gombjait a küldetés-buborék (belépés után 6 mp-ig) eltakarhatja: szemantikus kattintás.
        megnyom(s(R.string.sereg_fele))
        // Összegzés: támadóerő 10·10 + 5·25, teherbírás 10·25 + 5·15.
        varSzovegre("225")
        varSzovegre("325")
        megnyom(s(R.string.tamadas))
        varSzovegre(s(R.string.a_sereg_elindult))
        // single also asserts that exactly one command targets village 5, so a repeated send would
        // fail here.
        val kimeno = szerver.vilagon { parancsok.single { it.hova == 5L } }
        assertEquals(mapOf("spear" to 10, "sword" to 5, "spy" to 1), kimeno.egysegek)
        // A választó az otthon maradt egységeket kínálja: 5 szablyás.
        varSzovegre(s(R.string.sereg_elerheto, 5))
        // Nyersanyag ugyanannak a falunak (a gazdájának).
        mezo(s(R.string.fa)).performTextInput("100")
        megnyom(s(R.string.kuld))
        varSzovegre(s(R.string.a_szekerek_elindultak))
        assertEquals("Dorottya" to 100, szerver.vilagon { fuvarok.single().t.let { it.targetUser to it.wood } })

        kepernyo(Screen.COMMANDS)
        varSzovegre(s(R.string.ip_kimeno, 1))
        // Moving the clock 300 seconds before recalling gives the army a known travelled time,
        // which by the rule on most is also how long it takes to return.
        most += 300
        megnyom(s(R.string.visszahiv))
        varSzovegre(s(R.string.a_sereg_visszafordult))
        assertEquals("returning", szerver.vilagon { kimeno.allapot })
        varSzovegre(s(R.string.visszater_2))

        gorget(s(R.string.ip_beerkezo, 1))
        gorget(s(R.string.tamadas_erkezik))
        gorget(s(R.string.ip_allomasozo_tamogatas, 1))
        gorget("Csilla")
        megnyom(s(R.string.hazahiv))
        varSzovegre(s(R.string.az_orseg_hazaindult))
        // The support is looked up by its own id because the recalled outgoing command is now
        // returning too, so the state alone would not tell them apart.
        assertEquals("returning", szerver.vilagon { parancsok.single { it.id == tamogatas }.allapot })
    }

    @Test fun seregOsszegzes() {
        // Each EgysegErtek holds per-unit attack then carry, as the totals show. Because a zero
        // count is dropped, the spy's 9000 travel time is ignored and the sword's 6731 is the
        // slowest.
        val ertekek = mapOf("spear" to EgysegErtek(10, 25), "sword" to EgysegErtek(25, 15))
        // A leglassabb egység útideje; a nulla és negatív darab kimarad.
        assertEquals(
            SeregOsszeg(15, 225, 325, 6731, "sword"),
            seregOsszeg(mapOf("spear" to 10, "sword" to 5, "spy" to 0, "axe" to -3), ertekek, mapOf("spear" to 5508, "sword" to 6731, "spy" to 9000)),
        )
        // Hiányzó útidő (egy egységnél vagy egészében) → ismeretlen útidő és leglassabb egység.
        assertEquals(SeregOsszeg(15, 225, 325, null, null), seregOsszeg(mapOf("spear" to 10, "sword" to 5), ertekek, mapOf("spear" to 5508)))
        assertEquals(SeregOsszeg(10, 100, 250, null, null), seregOsszeg(mapOf("spear" to 10), ertekek, null))
        assertEquals(SeregOsszeg(0, 0, 0, null, null), seregOsszeg(emptyMap(), ertekek, mapOf("spear" to 1)))
        // Érték nélküli egység csak a darabszámba számít; egyenlő útidőnél az első marad.
        assertEquals(SeregOsszeg(3, 10, 25, 60, "spear"), seregOsszeg(mapOf("spear" to 1, "ram" to 2), ertekek, mapOf("spear" to 60, "ram" to 60)))
    }

    @Test fun csuszkaMezoEsGyorsValasztas() {
        // csuszkabol rounds half up (2.4 to 2, 2.5 to 3) and clamps to 0..max, so a negative max
        // gives 0.
        assertEquals(2, csuszkabol(2.4f, 10))
        assertEquals(3, csuszkabol(2.5f, 10))
        assertEquals(10, csuszkabol(12f, 10))
        assertEquals(0, csuszkabol(-1f, 10))
        assertEquals(0, csuszkabol(3f, -5))
        // mezobol keeps only the digits ("1a2" becomes 12), treats empty text as 0 and clamps to
        // the same 0..max range.
        assertEquals(12, mezobol("1a2", 20))
        assertEquals(0, mezobol("", 5))
        assertEquals(50, mezobol("123456789", 50))
        assertEquals(0, mezobol("7", -1))

        val van = mapOf("spear" to 5, "spy" to 1)
        assertEquals(van, gyorsan(GyorsValasztas.MIND, van))
        assertEquals(mapOf("spear" to 2, "spy" to 0), gyorsan(GyorsValasztas.FELE, van))
        assertEquals(mapOf("spear" to 0, "spy" to 0), gyorsan(GyorsValasztas.SEMMI, van))
        // melyikGyors treats missing keys as zero, so an empty selection matches SEMMI, and it
        // returns null when no preset matches. When everything available is zero, MIND is matched
        // first.
        assertEquals(GyorsValasztas.FELE, melyikGyors(mapOf("spear" to 2), van))
        assertEquals(GyorsValasztas.SEMMI, melyikGyors(emptyMap(), van))
        assertNull(melyikGyors(mapOf("spear" to 3), van))
        assertEquals(GyorsValasztas.MIND, melyikGyors(emptyMap(), mapOf("spear" to 0)))
    }

    @Test fun oraPercMasodpercZonaSzerint() {
        assertEquals("00:00:00", oraPercMasodperc(0, ZoneOffset.UTC))
        // 46 861 seconds = 13·3600 + 1·60 + 1, hence 13:01:01.
        assertEquals("13:01:01", oraPercMasodperc(46_861, ZoneOffset.UTC))
        // 2023-11-14 22:13:20 UTC Budapesten (CET) 23:13:20.
        assertEquals("23:13:20", oraPercMasodperc(1_700_000_000, ZoneId.of("Europe/Budapest")))
    }
}
