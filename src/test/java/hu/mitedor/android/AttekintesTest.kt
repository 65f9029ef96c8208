/*
 * Drives the overview screen against the stub server, and also checks the quick-button helpers and
 * how quick buttons are managed in settings. Tests seed the server world through szerver.vilagon,
 * log in with belep, act on the Compose semantics tree, and then read the world back to see what
 * the server stored. The server clock is the mutable most, exposed through szerverOra. A test
 * moves server time by changing most and moves the screen's own delays with compose.mainClock, so
 * the two clocks are kept in step by hand. The steps must run in order, because each one works on
 * the server state the previous step left behind.
 */
package hu.mitedor.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import hu.mitedor.android.ui.GYORS_KOD_ELOTAG
import hu.mitedor.android.ui.gyorsFelirat
import hu.mitedor.android.ui.gyorsMezok
import hu.mitedor.core.model.BuildOrder
import hu.mitedor.core.model.QuickButton
import hu.mitedor.core.model.TrainOrder
import hu.mitedor.stubs.szerver.gyorsgombAd
import hu.mitedor.stubs.szerver.nepesseg
import hu.mitedor.stubs.szerver.tanyaMeret
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Az áttekintő képernyő (6. feladat): falukép, nyersanyagok, sorok, gyorsgombok, promók, útmutató, átnevezés, milícia. */
class AttekintesTest : AppTeszt() {
    /** Az áttekintés függőleges listája (a faluváltó sora vízszintes). */
    private val lista = hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    /** A szerver órája áll, a teszt lépteti: a képernyő késleltetései a teszt órája szerint telnek, nem valós időben. */
    private var most = System.currentTimeMillis() / 1000
    /**
     * The lambda reads most on every call, so a later change to most moves the server clock
     * without rebuilding anything.
     */
    override val szerverOra: () -> Long = { most }

    /**
     * Scrolls the vertical list to the text before pressing it, because items of a lazy list that
     * are off screen are not composed yet.
     */
    private fun katt(szoveg: String) {
        gorget(szoveg)
        megnyom(szoveg)
    }

    // 6. Áttekintés: a szerver falujának adatai; a legközelebbi befejezéskor (egy 30 s-os kiképzés) magától frissül;
    // az építési sor haladása a szerveróra szerint (65 s telt el a 150-ből) és a hátralévő idő;
    // gyorsgomb futtatása az építési sorba, milícia, átnevezés, promó gombja, útmutató újra, és a faluképen
    // egy épületre koppintva az építés képernyője.
    @Test fun attekintes() {
        // The seeded orders are placed relative to this instant: the build runs from indul-30 to
        // indul+120, 150 s in all, and the training ends 30 s after indul.
        val indul = most
        szerver.vilagon {
            val f = aktivFalu(jatekos(nev)!!)!!
            f.epitesiSor.add(BuildOrder(ujId(), "main", 4, indul - 30, indul + 120))
            // The training, ending at indul+30, is the nearest completion, so it sets the time of
            // the screen's automatic refresh.
            f.kepzesiSor.add(TrainOrder(ujId(), "barracks", mapOf("spear" to 5), indul - 1, indul + 30))
        }
        belep()
        val falu = szerver.vilagon { aktivFalu(jatekos(nev)!!)!! }
        // A legközelebbi befejezés (a kiképzés vége) után a képernyő a saját órája szerinti késleltetéssel frissül:
        // a szerver órája átlépi a befejezést, a képernyő óráját pedig a teszt lépteti, amíg kell.
        gorget(s(R.string.kikepzes))
        // Adding 35 s moves the server clock past the training end; the loop then advances the
        // screen clock one second per check until the training card disappears after the refresh.
        most += 35
        compose.waitUntil(30_000) { compose.mainClock.advanceTimeBy(1_000); !latszik(s(R.string.kikepzes)) }
        // The finished order's five spears have been credited, which brings the village's count to
        // 25.
        assertEquals(25, szerver.vilagon { falu.egysegek["spear"] })
        val sor = s(R.string.ip_szint, s(R.string.cehhaz), 4)
        gorget(sor)
        // A sor órája másodpercenként olvassa az (átállt) szerveróra szerinti időt.
        compose.mainClock.advanceTimeBy(1_000)
        // Expected fraction elapsed: the build started 30 s before indul and most is now indul+35,
        // so (35+30)/150 ≈ 0.433.
        val varhato = (most - indul + 30).toFloat() / 150
        val haladas = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .fetchSemanticsNodes().first().config[SemanticsProperties.ProgressBarRangeInfo].current
        // The tolerance is uneven: the bar may sit up to 0.03 below the expected fraction but only
        // 0.01 above it.
        assertTrue("haladás: $haladas, várható: $varhato", haladas in varhato - 0.03f..varhato + 0.01f)
        // The remaining time is 120-35 = 85 s, shown as 0:01:25, so only the leading
        // hours-and-minutes part is matched.
        assertTrue(latszik("0:01:", substring = true))

        // The population text is built from the server's own figures, so the test does not depend
        // on fixed numbers.
        val nep = szerver.vilagon { "${nepesseg(falu)} / ${tanyaMeret(falu.szint("farm"))}" }
        gorget(nep)
        varSzovegre("${falu.nev} (500|500)")

        // A „Favágó” gyorsgomb a szerveren sorba állítja a favágót a főépület után.
        katt("Favágó")
        gorget(s(R.string.ip_szint, s(R.string.favago), 4))
        // The seeded main-building order stays first, and the quick button appended the wood order
        // behind it.
        assertEquals(listOf("main", "wood"), szerver.vilagon { falu.epitesiSor.map { it.building } })

        katt(s(R.string.miliciat_hivok))
        varSzovegre(s(R.string.fegyverben))
        assertTrue(szerver.vilagon { falu.milicia > 0 })

        gorget(s(R.string.a_falu_neve))
        compose.onNode(hasSetTextAction() and hasText(s(R.string.a_falu_neve))).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText(s(R.string.a_falu_neve))).performTextInput("Erődfalva")
        katt(s(R.string.atnevezem))
        varSzovegre(s(R.string.siker_falu_neve, "Erődfalva"))
        assertEquals("Erődfalva", szerver.vilagon { falu.nev })

        // A promókártya gombja a kártya képernyőjére visz.
        katt("Show me")
        cimLesz(s(R.string.kuldetesek))
        // Leaves the card screen through the back control so that the overview list can be reached
        // again.
        compose.onNodeWithTag("vissza").performClick()

        // Az útmutató a képernyő fölött nyílik (nem görgethető réteg).
        katt(s(R.string.ut_beallitas_gomb))
        // The guide is an overlay outside the scrolling list, so its skip control is pressed
        // directly rather than through katt.
        megnyom(s(R.string.ut_kihagy))
        compose.waitUntil(5_000) { !latszik(s(R.string.ut_kihagy)) }

        // A falukép (a lista 2. eleme, a lista tetejére görgetve): az első épület (a főépület) helye a
        // 760×640-es vásznon 40..160 × 60..160; a kattintás a kép teljes (nem a kilógó részével vágott) méretéhez mér.
        compose.onNode(lista).performScrollToIndex(1)
        // Waits until the picture is composed again after the scroll, before its size is measured.
        compose.waitUntil(15_000) {
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(s(R.string.a_falu_latkepe))))
                .fetchSemanticsNodes().isNotEmpty()
        }
        val kep = compose.onNodeWithContentDescription(s(R.string.a_falu_latkepe))
        val meret = kep.fetchSemanticsNode().size
        // The tap scales the centre of the main building's box, (100, 110) on the 760×640 canvas,
        // to the measured size; for a 380×320 picture it lands on (50, 55).
        kep.performTouchInput { click(Offset(meret.width * 100f / 760, meret.height * 110f / 640)) }
        cimLesz(s(R.string.epites))
    }


    // A gyorsgomb felirata és a művelet mezői: üres címkénél a cím; fajtánként csak a saját mezők, a
    // begépelt értékek vágva, a választott sablon és parancs változatlanul.
    @Test fun gyorsgombMezok() {
        // A label made only of whitespace counts as empty, so the title is shown instead.
        assertEquals("Cím", gyorsFelirat(QuickButton(label = " ", title = "Cím")))
        assertEquals("Név", gyorsFelirat(QuickButton(label = "Név", title = "Cím")))
        val minden = arrayOf("5", " 501", "499 ", "support", "spear", " 25 ", "wall")
        // Every kind receives the same full set of inputs, so the assertions show which inputs
        // each kind keeps; the label is trimmed the same way in every case.
        fun mezok(fajta: String) = gyorsMezok(fajta, " Cél ", minden[0], minden[1], minden[2], minden[3], minden[4], minden[5], minden[6])
        // The coordinates lose their spaces, while the template and the command pass through
        // unchanged.
        assertEquals(mapOf("kind" to "send", "label" to "Cél", "template" to "5", "x" to "501", "y" to "499", "command" to "support"), mezok("send"))
        assertEquals(mapOf("kind" to "train", "label" to "Cél", "unit" to "spear", "count" to "25"), mezok("train"))
        assertEquals(mapOf("kind" to "build", "label" to "Cél", "building" to "wall"), mezok("build"))
        assertEquals(mapOf("kind" to "daily", "label" to "Cél"), mezok("daily"))
        // Called with only a kind and an empty label, a send button gets empty fields and its
        // command defaults to attack.
        assertEquals(mapOf("kind" to "send", "label" to "", "template" to "", "x" to "", "y" to "", "command" to "attack"), gyorsMezok("send", ""))
    }

    // Gyorsgombok kezelése a beállításokban: új „kiképzés” gomb; a „küldés” csak két koordinátával menthető;
    // kód importja; a korlátnál az új gomb űrlapja eltűnik és az import tiltott, törléssel visszajön.
    @Test fun gyorsgombKezeles() {
        belep()
        kepernyo(Screen.SETTINGS)
        megnyom(s(R.string.gyors_fajta_kepez))
        mezo(s(R.string.gyors_cimke)).performTextInput("Lándzsások")
        megnyom(s(R.string.gyors_felvesz))
        varSzovegre(s(R.string.siker_gyors_felveve))
        varSzovegre("Lándzsások")
        // The newest button is the last entry in the server's list.
        val kepez = szerver.vilagon { jatekos(nev)!!.gyorsgombok.last() }
        assertEquals("train", kepez.kind)

        megnyom(s(R.string.gyors_fajta_kuld))
        varSzovegre("Portya")
        val felvesz = hasText(s(R.string.gyors_felvesz)) and hasClickAction()
        // A send button needs both coordinates, so it stays disabled until Y is filled as well.
        compose.onNode(felvesz).assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("X")).performTextInput("503")
        compose.onNode(felvesz).assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Y")).performTextInput("497")
        compose.onNode(felvesz).assertIsEnabled()

        // The first stored button's export code is imported back, so a second copy of the
        // wood-cutter button appears.
        val kod = szerver.vilagon { jatekos(nev)!!.gyorsgombok.first().code }
        compose.onNode(hasSetTextAction() and hasText(GYORS_KOD_ELOTAG)).performScrollTo().performTextInput(kod)
        megnyom(s(R.string.gyors_import_gomb))
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Favágó")).fetchSemanticsNodes().size == 2 }
        // Two buttons already present, plus the new training button and the imported copy, make
        // four.
        assertEquals(4, szerver.vilagon { jatekos(nev)!!.gyorsgombok.size })

        // A korlát (8) eléréséig a szerveren további gombok; a képernyő újratöltése után nincs új-gomb űrlap.
        szerver.vilagon { repeat(4) { gyorsgombAd(jatekos(nev)!!, mapOf("kind" to "daily", "label" to "Láda $it")) } }
        compose.onNodeWithTag("frissites").performClick()
        varSzovegre("Láda 3")
        // At the limit the new-button form disappears and import is disabled.
        compose.waitUntil(10_000) { !latszik(s(R.string.gyors_uj)) }
        compose.onNode(hasText(s(R.string.gyors_import_gomb)) and hasClickAction()).assertIsNotEnabled()
        // Deleting one button brings the count down to seven, below the limit, so the form comes
        // back.
        megnyom(s(R.string.gyors_torol))
        varSzovegre(s(R.string.gyors_uj))
        assertEquals(7, szerver.vilagon { jatekos(nev)!!.gyorsgombok.size })
    }
}
