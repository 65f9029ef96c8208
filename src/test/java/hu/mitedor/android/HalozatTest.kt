/*
 * Tests how MitedorApi maps HTTP outcomes to ApiFailure kinds against a local JDK HttpServer, and
 * tests ServerClock's offset arithmetic. The server answers every path with the status and body
 * that valasz last set, so each call in hibaLekepezes is preceded by a valasz that decides its
 * outcome. The token store is shared with the client, which lets the test see which failures clear
 * the token.
 */
package hu.mitedor.android

import com.sun.net.httpserver.HttpServer
import hu.mitedor.core.auth.InMemoryTokenStore
import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.net.MitedorApi
import hu.mitedor.core.net.ServerClock
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Az API-kliens hibaleképezése egy apró helyi szerver ellen, és a szerveróra (1., 3. feladat). */
@RunWith(RobolectricTestRunner::class)
class HalozatTest {
    /**
     * Read by the server handler thread on each request; valasz writes both fields before the next
     * call.
     */
    private var status = 200
    private var torzs = ""
    /**
     * Port 0 lets the system pick a free loopback port, which is read back into cim below.
     */
    private val szerver = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
        createContext("/") { ex ->
            val b = torzs.toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json")
            // An empty body is sent with length -1, which the JDK server treats as no response
            // body; otherwise the exact byte count is sent.
            ex.sendResponseHeaders(status, if (b.isEmpty()) -1 else b.size.toLong())
            if (b.isNotEmpty()) ex.responseBody.use { it.write(b) }
            ex.close()
        }
        start()
    }
    private val cim = "http://127.0.0.1:${szerver.address.port}"

    @After fun leall() = szerver.stop(0)

    private fun valasz(s: Int, t: String) { status = s; torzs = t }

    /**
     * Returns the ApiFailure thrown by the block; if the block succeeds or throws anything else,
     * the cast throws and the test fails.
     */
    private fun hiba(blokk: suspend () -> Unit): ApiFailure =
        runBlocking { runCatching { blokk() }.exceptionOrNull() as ApiFailure }

    // 401 törli a tárolt tokent; 404, 5xx, egyéb elutasítás, olvashatatlan válasz és elérhetetlen szerver a megfelelő hibát adja.
    @Test fun hibaLekepezes() {
        val tokenek = InMemoryTokenStore("titkos")
        val api = MitedorApi(cim, tokenek)

        valasz(401, """{"ok":false,"error":"unauthorized","message":"Lejárt"}""")
        val h401 = hiba { api.me() }
        assertTrue(h401 is ApiFailure.Unauthorized)
        assertEquals("Lejárt", h401.message)
        // A 401 clears the stored token, so afterwards both the store and hasToken report none.
        assertNull(runBlocking { tokenek.read() })
        assertFalse(runBlocking { api.hasToken() })

        // The token is written back so the later assertion can show that other failures leave it
        // in place.
        runBlocking { tokenek.write("titkos") }
        valasz(404, "")
        assertTrue(hiba { api.me() } is ApiFailure.NotFound)
        valasz(503, """{"ok":false,"error":"down","message":"Karbantartás"}""")
        val h503 = hiba { api.me() } as ApiFailure.ServerError
        assertEquals(503, h503.status)
        assertEquals("Karbantartás", h503.message)
        valasz(409, """{"ok":false,"error":"username_taken","message":"Foglalt"}""")
        val h409 = hiba { api.login("a", "b", "c") } as ApiFailure.Rejected
        assertEquals("username_taken" to "Foglalt", h409.code to h409.message)
        valasz(200, "<html>nem json</html>")
        assertTrue(hiba { api.me() } is ApiFailure.Malformed)
        // After 404, 503, 409 and an unparseable 200 the token is still stored: only 401 removed
        // it.
        assertEquals("titkos", runBlocking { tokenek.read() })
        valasz(401, "")
        assertTrue(hiba { api.login("a", "rossz", "c") } is ApiFailure.Unauthorized)

        // With the server stopped the next request cannot connect, and that maps to Unreachable.
        szerver.stop(0)
        assertTrue(hiba { api.me() } is ApiFailure.Unreachable)
        api.close()
    }

    // A szerveróra: a legutóbbi pozitív megfigyelés állítja az eltérést; a hátralévő idő nem negatív; a 0 határidő sosem telik le.
    @Test fun szerverOra() {
        // Device time is a mutable local read by the clock's lambda, so the test moves it by
        // assignment.
        var eszkoz = 990L
        val ora = ServerClock { eszkoz }
        assertEquals(990L, ora.now())
        assertFalse(ora.synchronized)
        ora.observe(1_000)
        assertEquals(1_000L, ora.now())
        assertTrue(ora.synchronized)
        // Zero and negative observations are ignored: the offset stays 10, from the 1000 observed
        // at device time 990.
        ora.observe(0)
        ora.observe(-5)
        assertEquals(10L, ora.offsetSeconds)
        eszkoz = 1_000
        // Device time 1000 plus offset 10 gives 1010; remaining(1015) is 5, and the past deadline
        // 900 clamps to 0 instead of going negative.
        assertEquals(1_010L, ora.now())
        assertEquals(5L, ora.remaining(1_015))
        assertEquals(0L, ora.remaining(900))
        assertTrue(ora.elapsed(1_010))
        assertFalse(ora.elapsed(1_011))
        // A zero deadline counts as unset, so it is never elapsed even though 0 lies far in the
        // past.
        assertFalse(ora.elapsed(0))
        // A later positive observation wins even when it moves time backwards: 900 at device time
        // 1000 sets the offset to -100.
        ora.observe(900)
        assertEquals(900L, ora.now())
    }
}
