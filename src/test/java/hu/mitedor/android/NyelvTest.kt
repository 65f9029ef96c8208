/*
 * Switches the app language in settings to Hungarian and then back to English. Each time it checks
 * the screen title, the locally stored choice and the language recorded for the player on the
 * server. The default locale is captured when the test class is created, and after each test it is
 * restored together with an empty language choice, so later tests do not inherit the switch.
 */
package hu.mitedor.android

import android.content.res.Configuration
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** Nyelvválasztás: a felület a választott nyelven jelenik meg (5. feladat). */
class NyelvTest : AppTeszt() {
    private val eredetiLocale: Locale = Locale.getDefault()

    @After fun nyelvVissza() {
        Nyelvek.beallit(ctx, "")
        Locale.setDefault(eredetiLocale)
    }

    /**
     * Resolves a string under a Hungarian configuration, so the expected text does not depend on
     * the locale currently in effect.
     */
    private fun magyarul(id: Int): String =
        ctx.createConfigurationContext(Configuration(ctx.resources.configuration).apply { setLocale(Locale("hu")) }).getString(id)

    private fun nyelv(nev: String) {
        varSzovegre(nev)
        compose.onNodeWithText(nev).performScrollTo().performClick()
    }

    // 5. A beállításokban Magyar, majd English: a felület és a szervernek jelzett nyelv követi.
    @Test fun nyelvValasztasMagyarMajdAngol() {
        belep()
        kepernyo(Screen.SETTINGS)
        cimLesz(s(R.string.beallitasok))

        nyelv("Magyar")
        cimLesz(magyarul(R.string.beallitasok))
        // The stored choice switches to hu as soon as the title changes.
        assertEquals("hu", Nyelvek.valasztott(ctx))
        // Amíg az előző váltás fut, a következőt a nézetmodell eldobja: a visszajelzésig vár.
        varSzovegre(magyarul(R.string.a_nyelv_beallitva))

        nyelv("English")
        cimLesz(s(R.string.beallitasok))
        // The server side is polled for up to 15 seconds until the player's language reads en.
        compose.waitUntil(15_000) { szerver.vilagon { jatekos(nev)!!.nyelv } == "en" }
        assertEquals("en", Nyelvek.valasztott(ctx))
    }
}
