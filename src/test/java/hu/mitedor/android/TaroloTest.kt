/*
 * Robolectric tests of state kept on the device: the AndroidTokenStore token in shared
 * preferences, the set of seen promos in SessionHolder, and the chosen language in Nyelvek. The
 * After hook clears the language and restores the default locale so one test's choice does not
 * leak into another.
 */
package hu.mitedor.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import hu.mitedor.core.auth.AndroidTokenStore
import hu.mitedor.stubs.AndroidKeyStoreStandIn
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A készüléken tárolt állapot: titkosított token, látott promók, nyelv (3–5. feladat). */
@RunWith(RobolectricTestRunner::class)
class TaroloTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Captured when the test instance is built, so vissza can restore a locale the test changed.
     */
    private val eredetiLocale: Locale = Locale.getDefault()

    @After fun vissza() {
        Nyelvek.beallit(ctx, "")
        Locale.setDefault(eredetiLocale)
    }

    // A token titkosítva kerül a preferenciákba és visszaolvasható; üres írás töröl; sérült tárolt adatnál nincs token, és törlődik.
    @Test fun tokenTarolo() = runBlocking {
        AndroidKeyStoreStandIn.telepit()
        val tarolo = AndroidTokenStore(ctx, "teszt_auth")
        val prefs = ctx.getSharedPreferences("teszt_auth", Context.MODE_PRIVATE)
        tarolo.write("titkos-token")
        assertEquals("titkos-token", tarolo.read())
        // A second store over the same preference file reads the token, so it persists rather than
        // living in one instance.
        assertEquals("titkos-token", AndroidTokenStore(ctx, "teszt_auth").read())
        assertFalse(prefs.all.values.any { "titkos-token" in it.toString() })
        tarolo.write("")
        assertNull(tarolo.read())
        assertTrue(prefs.all.isEmpty())

        tarolo.write("masik")
        // Replacing the first four characters of the stored value corrupts it; read then returns
        // null, and both the token and iv entries are removed.
        prefs.edit().putString("token", "AAAA" + prefs.getString("token", "")!!.drop(4)).commit()
        assertNull(tarolo.read())
        assertFalse(prefs.contains("token") || prefs.contains("iv"))
    }

    // Látott promók: legfeljebb 60 marad, az új mindig; a szerver listájához szűkül, üres listánál nem változik.
    @Test fun latottPromok() {
        for (i in 1..61) SessionHolder.markPromoSeen(ctx, "p$i")
        val lattak = SessionHolder.seenPromos(ctx)
        assertEquals(60, lattak.size)
        assertTrue("p61" in lattak)
        SessionHolder.keepSeenPromos(ctx, emptySet())
        assertEquals(60, SessionHolder.seenPromos(ctx).size)
        // The seen set is narrowed to ids in the server list, and uj is not added.
        SessionHolder.keepSeenPromos(ctx, setOf("p61", "uj"))
        assertEquals(setOf("p61"), SessionHolder.seenPromos(ctx))
        // Marking an already seen id adds no duplicate.
        SessionHolder.markPromoSeen(ctx, "p61")
        assertEquals(setOf("p61"), SessionHolder.seenPromos(ctx))
    }

    // Nyelv: csak támogatott kód választható, más kód a készülék nyelvét jelenti; a honosított kontextus a választott nyelvű.
    @Test fun nyelvek() {
        // With nothing chosen the stored code is empty, and the used language falls back to the
        // default locale.
        assertEquals("", Nyelvek.valasztott(ctx))
        assertEquals(Locale.getDefault().language, Nyelvek.hasznalt(ctx))
        Nyelvek.beallit(ctx, "hu")
        assertEquals("hu", Nyelvek.valasztott(ctx))
        assertEquals("hu", Nyelvek.hasznalt(ctx))
        val hu = Nyelvek.honositott(ctx)
        assertEquals("hu", hu.resources.configuration.locales[0].language)
        // R.java azonosítójával, paraméterrel, mindkét nyelven.
        assertEquals("Sorban: Főépület.", hu.getString(R.string.siker_epites_sorban, "Főépület"))
        assertEquals("Queued: Main building.", ctx.getString(R.string.siker_epites_sorban, "Main building"))
        // de is not supported, so the choice reverts to empty and honositott returns the same
        // context unchanged.
        Nyelvek.beallit(ctx, "de")
        assertEquals("", Nyelvek.valasztott(ctx))
        assertEquals(ctx, Nyelvek.honositott(ctx))
    }
}
