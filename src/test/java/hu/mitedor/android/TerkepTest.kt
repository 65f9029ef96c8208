/*
 * Covers the map screen and its helpers. The UI test seeds an outgoing attack, pans, and zooms
 * out, checking that the zoom level is saved. It then opens and closes a village panel, returns
 * home and jumps to the army in transit. The rest call pure functions: zoom steps and pinch
 * detection, offset animation helpers under a frame clock that advances 16 ms per frame, and the
 * route phases of outgoing, incoming and returning armies.
 */
package hu.mitedor.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.Velocity
import hu.mitedor.android.ui.TerkepNagyitas
import hu.mitedor.android.ui.UtFajta
import hu.mitedor.android.ui.csipesLepes
import hu.mitedor.android.ui.flingDecay
import hu.mitedor.android.ui.seregUtak
import hu.mitedor.android.ui.snapToCell
import hu.mitedor.android.ui.stopOffset
import hu.mitedor.android.ui.ugrasEltolas
import hu.mitedor.android.ui.updateAnchorBounds
import hu.mitedor.core.model.Command
import hu.mitedor.core.model.MapCenter
import hu.mitedor.core.model.MapResponse
import hu.mitedor.stubs.szerver.Parancs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TerkepTest : AppTeszt() {

    /** Egy saját, úton levő támadás a [celId] faluba: [elteltMp] éve indult, [hatraMp] múlva ér oda. */
    private fun kimenoSereg(celId: Long, elteltMp: Long, hatraMp: Long): Long = szerver.vilagon {
        // The command leaves the player's active village with 5 spears, sent elteltMp before the
        // server's now and arriving hatraMp after it.
        val most = ora()
        val p = Parancs(ujId(), "attack", aktivFalu(jatekos(nev)!!)!!.id, celId, mapOf("spear" to 5), most - elteltMp, most + hatraMp, "")
        parancsok.add(p)
        p.id
    }

    // 10. MAP: mozgatás, nagyítás, falu adatai, a sereg útja, vissza a saját faluhoz.
    @Test fun terkepMozgatasNagyitasFaluadatSeregUtja() {
        // Az 500|500 → 505|499 (9-es barbár falu) úton 60%-nál tart: 503|499 körül jár.
        kimenoSereg(9, elteltMp = 600, hatraMp = 400)
        belep()
        kepernyo(Screen.MAP)
        varSzovegre("500|500")

        gomb(s(R.string.keletre))
        varSzovegre("507|500")
        varTagra("terkep_falu_9")
        // The tile's width is measured before zooming out, and the wait ends once it has shrunk,
        // since the new size need not appear at once.
        val regiSzeles = compose.onNodeWithTag("terkep_falu_9").getBoundsInRoot().let { it.right - it.left }
        gomb(s(R.string.terkep_kicsinyites))
        compose.waitUntil(5_000) {
            compose.onNodeWithTag("terkep_falu_9").getBoundsInRoot().let { it.right - it.left } < regiSzeles
        }
        // Zooming out from the default 7 steps to 9, and the new level is stored.
        assertEquals(9, TerkepNagyitas.betolt(ctx))

        compose.onNodeWithTag("terkep_falu_9").performClick()
        varSzovegre("505|499")
        varSzovegre(s(R.string.gazda_gazdatlan))
        gomb(s(R.string.bezarom))
        compose.waitUntil(5_000) { !latszik(s(R.string.gazda_gazdatlan)) }

        gomb(s(R.string.vissza_a_falumhoz))
        varSzovegre("500|500")
        // A sereg-ugró a saját, úton levő sereg helyére viszi a térképet.
        val ugro = s(R.string.terkep_seregek_uton, 1)
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription(ugro).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(ugro).performClick()
        // With 600 of 1000 seconds gone the army is 0.6 of the way: 500 + 0.6·5 = 503 and 500 −
        // 0.6·1 = 499.4, shown as 499.
        varSzovegre("503|499")
    }

    @Test fun nagyitasiLepesekEsCsipes() {
        // Levels step 5, 7, 9, 11, 15: kozelebb moves one step down and tavolabb one up, each
        // stopping at the end of the list.
        assertEquals(5, TerkepNagyitas.kozelebb(7))
        assertEquals(7, TerkepNagyitas.kozelebb(9))
        assertEquals(5, TerkepNagyitas.kozelebb(5))
        assertEquals(9, TerkepNagyitas.tavolabb(7))
        assertEquals(15, TerkepNagyitas.tavolabb(11))
        assertEquals(15, TerkepNagyitas.tavolabb(15))
        // Tárolt érték: hiányzó vagy listán kívüli → 7.
        assertEquals(7, TerkepNagyitas.betolt(ctx))
        TerkepNagyitas.ment(ctx, 11)
        assertEquals(11, TerkepNagyitas.betolt(ctx))
        TerkepNagyitas.ment(ctx, 8)
        assertEquals(7, TerkepNagyitas.betolt(ctx))
        // Csípés: 1,3-szoros távolságtól közelít, 1/1,3-tól távolít, közte és 0 kezdettel nem lép.
        assertEquals(1, csipesLepes(100f, 130f))
        assertEquals(0, csipesLepes(100f, 120f))
        assertEquals(-1, csipesLepes(100f, 76f))
        assertEquals(0, csipesLepes(0f, 50f))
    }

    /** Minden kéréskor 16 ms-mal lépő képkocka-óra a lassuló animációhoz. */
    private object Ora : MonotonicFrameClock {
        /**
         * t is shared object state, so it keeps growing across uses; each frame request adds 16 ms
         * in nanoseconds.
         */
        var t = 0L
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R { t += 16_000_000L; return onFrame(t) }
    }

    @Test fun cellaraIllesztesMegallitasEsLendulet() = runBlocking(Ora) {
        // A horgony (500|500) nulla eltolásnál középen áll; a 507|500 közép 7 cellányi balra tolás.
        assertEquals(-280f, ugrasEltolas(500, 507, 40f))
        assertEquals(120f, ugrasEltolas(500, 497, 40f))

        val eltolas = Animatable(Offset.Zero, Offset.VectorConverter)
        val cel = mutableStateOf(Offset.Zero)
        val hx = mutableIntStateOf(500)
        val hy = mutableIntStateOf(500)
        fun szelet(x: Int, y: Int) = MapResponse(true, MapCenter(x, y), 12, emptyList(), emptyList())

        // A húzás által kért középpontnál nem mozdít, csak kiveszi a listából.
        val kert = mutableStateListOf(507 to 500, 1 to 1)
        snapToCell(szelet(507, 500), kert, 40f, 40f, eltolas, cel, hx, hy)
        assertEquals(Offset.Zero, eltolas.value)
        assertEquals(listOf(1 to 1), kert.toList())
        // Más középpontnál odaugrik, a cél követi, a lista kiürül.
        snapToCell(szelet(507, 498), kert, 40f, 40f, eltolas, cel, hx, hy)
        // For center 507|498: (500 − 507)·40 = −280 and (500 − 498)·40 = 80.
        assertEquals(Offset(-280f, 80f), eltolas.value)
        assertEquals(eltolas.value, cel.value)
        assertTrue(kert.isEmpty())
        // Fél pixelen belül már a helyén van: a lista érintetlen marad.
        kert.add(3 to 3)
        // Differences of 0.3 and 0.2 px from (−280, 80) are both under half a pixel.
        eltolas.snapTo(Offset(-279.7f, 80.2f))
        snapToCell(szelet(507, 498), kert, 40f, 40f, eltolas, cel, hx, hy)
        assertEquals(Offset(-279.7f, 80.2f), eltolas.value)
        assertEquals(listOf(3 to 3), kert.toList())

        // Megállítás: a cél a megállt értéket veszi át.
        cel.value = Offset(1f, 1f)
        stopOffset(eltolas, cel)
        assertEquals(eltolas.value, cel.value)

        // Határok (a húzás szorításával egyezően): hatar 100, komp 20 → -120..80.
        updateAnchorBounds(eltolas, 100f, 20f, 100f, -20f)
        eltolas.snapTo(Offset.Zero)
        var kert2 = 0
        flingDecay(eltolas, Velocity(5_000f, -5_000f), exponentialDecay(), cel, mutableStateOf({ kert2++ }))
        assertEquals(Offset(80f, -80f), eltolas.value)
        assertEquals(eltolas.value, cel.value)
        // The callback held in the state ran exactly once during the fling.
        assertEquals(1, kert2)
    }

    @Test fun seregUtakFazisai() {
        // Every command goes from (100, 100) to (110, 100), sent at 1000, arriving at 1400,
        // carrying 30 + 20 loot.
        fun parancs(id: Long, allapot: String, tipus: String = "attack", vissza: Long = 0, forrasX: Int = 100) = Command(
            id = id, type = tipus, sourceX = forrasX, sourceY = 100, targetX = 110, targetY = 100,
            sentAt = 1000, arriveAt = 1400, returnAt = vissza, state = allapot, lootWood = 30, lootIron = 20,
        )
        val most = 1100L
        val utak = seregUtak(
            kimeno = listOf(
                parancs(1, "outbound"),                               // támadás, negyedúton
                parancs(2, "outbound", tipus = "support"),            // támogatás
                parancs(3, "returning", vissza = 1600),               // visszahívva: 1300-kor fordult
                parancs(4, "stationed", tipus = "support"),           // állomásozik: nincs út
                parancs(5, "outbound", forrasX = 0).copy(sourceY = 0), // ismeretlen forrás: nincs út
            ),
            bejovo = listOf(parancs(6, "outbound"), parancs(7, "outbound", tipus = "support"), parancs(8, "returning", vissza = 2000)),
            most = most,
        )
        // Incoming routes come first, then outgoing ones; the stationed support and the command
        // with source (0, 0) get no route.
        assertEquals(listOf(6L, 7L, 1L, 2L, 3L), utak.map { it.id })
        assertEquals(
            listOf(UtFajta.BEJOVO_TAMADAS, UtFajta.BEJOVO_TAMOGATAS, UtFajta.TAMADAS, UtFajta.TAMOGATAS, UtFajta.VISSZA),
            utak.map { it.fajta },
        )
        val tamadas = utak.first { it.id == 1L }
        // At 1100 a quarter of the 400 s trip is done: 100 + 0.25·10 = 102.5, with 1400 − 1100 =
        // 300 left and no loot on the way out.
        assertEquals(102.5f, tamadas.x)
        assertEquals(300L, tamadas.hatra)
        assertEquals(0, tamadas.zsakmany)
        // A visszahívott sereg a fordulópontból (107,5) indul haza 1300-tól; még nem mozdult.
        val vissza = utak.first { it.id == 3L }
        // Recalled at T, it returns at T + (T − 1000) = 1600, so T = 1300. The turn point is 0.75
        // of the way, at 107.5, with 1600 − 1100 = 500 remaining and 30 + 20 = 50 carried.
        assertEquals(107.5f, vissza.honnanX)
        assertEquals(100f, vissza.hovaX)
        assertEquals(107.5f, vissza.x)
        assertEquals(500L, vissza.hatra)
        assertEquals(50, vissza.zsakmany)
        // Megérkezett támadás: a célból tér haza, a zsákmánnyal; hazaérés után nincs út.
        val haza = parancs(9, "returning", vissza = 1800)
        val ut = seregUtak(listOf(haza), emptyList(), 1600L).single()
        assertEquals(UtFajta.VISSZA, ut.fajta)
        assertEquals(110f, ut.honnanX)
        // Returning from the target between 1400 and 1800, it is halfway back at 1600: 110 −
        // 0.5·10 = 105. At 1800 it is home and has no route.
        assertEquals(105f, ut.x)
        assertNull(seregUtak(listOf(haza), emptyList(), 1800L).firstOrNull())
    }
}
