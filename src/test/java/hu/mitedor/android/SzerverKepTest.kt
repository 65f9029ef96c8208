/*
 * Checks how server images are fetched and cached. After login the UI shows nav icons and header
 * art, which land in the disk cache KepTar together with their ETag. KepTar keys entries by server
 * prefix and evicts least-recently-used files above a byte limit. KepForras serves from disk and
 * revalidates by ETag in a background scope. AssetImages must not mark an image as failed when
 * clear runs mid-download.
 */
package hu.mitedor.android

import androidx.compose.ui.test.onAllNodesWithContentDescription
import hu.mitedor.android.ui.AssetImages
import hu.mitedor.android.ui.navIcon
import hu.mitedor.core.net.MitedorApi
import hu.mitedor.stubs.szerver.kepEtag
import hu.mitedor.stubs.szerver.kepPng
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A szerver képei: letöltés, lemezes tár ETaggel, megjelenítés (34. feladat). */
class SzerverKepTest : AppTeszt() {

    // 34. Belépés után az alsó sáv ikonjai a szerverről töltődnek be, látszanak, és a lemezes tárba kerülnek ETaggel.
    @Test fun ikonokBetoltodnekEsTarolodnak() {
        belep()
        val cimke = s(Screen.BUILDINGS.cimId)
        // Az ikon képe csak betöltés után jelenik meg a leírásával (addig üres hely áll ott).
        compose.waitUntil(15_000) {
            compose.onAllNodesWithContentDescription(cimke, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        val ut = AssetImages.assetPath(navIcon(Screen.BUILDINGS))
        // A fresh KepTar over the same directory and server address finds the icon, so it was
        // written to disk, not only kept in memory.
        val mentett = KepTar(File(ctx.cacheDir, "kepek"), szerver.cim).olvas(ut)!!
        assertArrayEquals(kepPng(ut), mentett.bajtok)
        assertEquals(kepEtag(ut), mentett.etag)
        // A fejléc háttérképe: a /me-ben megnevezett kép.
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            KepTar(File(ctx.cacheDir, "kepek"), szerver.cim).olvas(AssetImages.assetPath("art/hero.png")) != null
        }
    }

    // KepTar: etag a bájtokkal együtt, etag nélküli írás törli a régit, az előtag része a kulcsnak,
    // a keret fölött a legrégebben használt képek törlődnek.
    @Test fun kepTarSzabalyok() {
        var ido = 1_000_000L
        val dir = Files.createTempDirectory("kt").toFile()
        // Time comes from the ido lambda, so the test sets the use order for eviction; maxBajt 100
        // forces eviction once a third 40-byte file is added.
        val tar = KepTar(dir, "http://a", maxBajt = 100, most = { ido })
        tar.ir("/x", ByteArray(10) { 1 }, "\"e1\"")
        assertEquals("\"e1\"", tar.olvas("/x")!!.etag)
        tar.ir("/x", ByteArray(10) { 2 }, null)
        assertNull(tar.olvas("/x")!!.etag)
        assertArrayEquals(ByteArray(10) { 2 }, tar.olvas("/x")!!.bajtok)
        assertNull(KepTar(dir, "http://b").olvas("/x"))

        val lru = KepTar(Files.createTempDirectory("kt").toFile(), "http://a", maxBajt = 100, most = { ido })
        lru.ir("/a", ByteArray(40), null); ido += 1_000_000
        lru.ir("/b", ByteArray(40), null); ido += 1_000_000
        lru.olvas("/a"); ido += 1_000_000
        // a and b fill 80 bytes and reading a renews its use time, so adding c (120, over 100)
        // evicts b as the least recently used, leaving 80.
        lru.ir("/c", ByteArray(40), null)
        assertNull(lru.olvas("/b"))
        assertNotNull(lru.olvas("/a"))
        assertNotNull(lru.olvas("/c"))
        assertEquals(80L, lru.meret())
    }

    // KepForras: lemez nélkül letölt és eltárol; induláskor a lemezről szolgál, és feltételesen ellenőriz:
    // egyező etagnél nem jelez, elavultnál a friss bájtokat menti és jelzi.
    @Test fun kepForrasEtaggelEllenoriz() = runBlocking {
        val api = MitedorApi(szerver.cim)
        val tar = KepTar(Files.createTempDirectory("kf").toFile(), szerver.cim)
        val ut = "/ui/a/ui.village"
        assertArrayEquals(kepPng(ut), KepForras(api, tar, this).olvas(ut))
        assertEquals(kepEtag(ut), tar.olvas(ut)!!.etag)

        // Each call builds a new KepForras on its own scope and reads once from disk. It then
        // joins the scope's child jobs so the background revalidation finishes before the
        // collected paths are returned.
        fun frissitesek(): MutableList<String> {
            val jelzett = mutableListOf<String>()
            val hatter = CoroutineScope(Job())
            runBlocking {
                val f = KepForras(api, tar, hatter).apply { frissult = { p, _ -> jelzett += p } }
                assertNotNull(f.olvas(ut))
                hatter.coroutineContext[Job]!!.children.toList().joinAll()
            }
            return jelzett
        }
        assertTrue(frissitesek().isEmpty())
        // A different tag makes the stored ETag differ from the server's, so revalidation
        // downloads and saves the real image and reports the path.
        tar.ir(ut, byteArrayOf(1, 2, 3), "\"regi\"")
        assertEquals(listOf(ut), frissitesek())
        assertArrayEquals(kepPng(ut), tar.olvas(ut)!!.bajtok)
        api.close()
    }

    // AssetImages: a letöltés közben hívott clear nem jelöli sikertelennek a képet, a következő kérés újra letölti.
    @Test fun clearLetoltesKozben() = runBlocking {
        val ut = "/ui/a/ui.village"
        // Port 0 picks a free loopback port; the thread accepts the first connection and never
        // answers it, keeping that download pending.
        val kapu = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val elso = CompletableDeferred<Socket>()
        // Az első kérésre nem válaszol (a letöltés függőben marad), a másodikra a képpel.
        thread {
            elso.complete(kapu.accept())
            kapu.accept().use { k ->
                val be = k.getInputStream().bufferedReader()
                // Request header lines are read up to the blank line so the reply is sent only
                // after the full request.
                while (!be.readLine().isNullOrEmpty()) Unit
                val png = kepPng(ut)
                k.getOutputStream().apply {
                    write("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: ${png.size}\r\nConnection: close\r\n\r\n".toByteArray())
                    write(png)
                    flush()
                }
            }
        }
        // A letöltések egy szálon futnak: amíg a teszt lefoglalja, a megszakított letöltés csak a clear után folytatódik.
        val szal = Executors.newSingleThreadExecutor()
        val hatter = CoroutineScope(SupervisorJob() + szal.asCoroutineDispatcher())
        val kepek = AssetImages(MitedorApi("http://127.0.0.1:${kapu.localPort}"), scope = hatter)
        val fuggo = async { kepek.load(ut) }
        // Awaiting the first socket ensures the download is in flight before clear runs.
        elso.await()
        val foglalt = CountDownLatch(1)
        // Occupying the only executor thread stops the download coroutine from resuming, so clear
        // runs while it is still pending.
        szal.execute { foglalt.await() }
        kepek.clear()
        foglalt.countDown()
        // Joining the scope's children waits for the interrupted download to end before its result
        // is read.
        hatter.coroutineContext[Job]!!.children.toList().joinAll()
        assertNull(fuggo.await())
        // This second load reaches the second accepted connection and gets the image, showing
        // clear left no failure mark.
        assertNotNull(kepek.load(ut))
        elso.await().close()
        kapu.close()
        szal.shutdown()
    }
}
