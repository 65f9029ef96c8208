/*
 * Covers the Scavenge screen: unlocking a tier and sending troops out, and then the conditions
 * under which sending and unlocking are refused. falum reads the player's active village inside
 * szerver.vilagon, so each check sees the server's current gyujtes timers and home unit counts
 * rather than what the screen shows.
 */
package hu.mitedor.android

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import hu.mitedor.stubs.szerver.Falu
import hu.mitedor.stubs.szerver.Vilag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** SCAVENGE (zsákmányolás): részleg nyitása, sereg kiküldése. */
class ZsakmanyolasTest : AppTeszt() {
    private fun Vilag.falum(): Falu = aktivFalu(jatekos(nev)!!)!!

    // 24. A második részleg nyitása, majd az elsőre dárdások kiküldése.
    @Test fun reszlegNyitasaEsSeregKuldese() {
        belep()
        kepernyo(Screen.SCAVENGE)
        megnyom(s(R.string.kinyitom))
        varSzovegre(s(R.string.siker_nyitas_indult, "Modest gatherers"))
        varSzovegre(s(R.string.folyamatban))
        // An unlock in progress shows as a positive end time on tier 2.
        assertTrue(szerver.vilagon { falum().gyujtes[2]!!.nyitasVege } > 0)

        megnyom(s(R.string.sereget_kuldok))
        // The field label shows the home count of 20 spearmen, and all of them are sent.
        mezo("${s(R.string.dardas)} (20)").performTextInput("20")
        megnyom(s(R.string.kuld))
        varSzovegre(s(R.string.siker_sereg_indult, "Lazy gatherers"))
        gorget("${s(R.string.kikuldott_sereg)}: ${s(R.string.dardas)} 20")
        szerver.vilagon {
            assertTrue(falum().gyujtes[1]!!.vissza > 0)
            // Tier 1 now has a return time and no spearmen are left at home.
            assertEquals(0, falum().egysegek["spear"])
        }
    }

    /** Kis sereg: a szerver elutasítja és az üzenete látszik; nyitás csak sorban és ha van rá nyersanyag; üres falu. */
    @Test fun kuldesEsNyitasFeltetelei() {
        belep()
        kepernyo(Screen.SCAVENGE)
        megnyom(s(R.string.sereget_kuldok))
        gorget(s(R.string.ip_legalabb_nepessegnyi_sereg_kell, 10))
        // Five spearmen fall short of the stated minimum of 10 population, so the server rejects
        // the send and the error tag appears with its message.
        mezo("${s(R.string.dardas)} (20)").performTextInput("5")
        megnyom(s(R.string.kuld))
        varTagra("hiba")
        varSzovegre("At least 10 population is needed.")
        // The rejected send changed nothing: tier 1 has no return time and all 20 spearmen are
        // still home.
        szerver.vilagon { assertEquals(0L, falum().gyujtes[1]!!.vissza); assertEquals(20, falum().egysegek["spear"]) }

        // a 2. részleg nyitható, a 3. (és 4.) csak az előző után; a „Kinyitom” gombok a 2–4. részleg sorában vannak
        gorget("Modest gatherers")
        compose.onAllNodesWithText(s(R.string.kinyitom))[0].assertIsEnabled()
        // Tier 3's button is disabled while tier 2 is still closed.
        compose.onAllNodesWithText(s(R.string.kinyitom))[1].assertIsNotEnabled()
        gorget(s(R.string.elobb_az_elozo_reszleget_kell_kinyitnod))

        // nyersanyag nélkül a 2. sem nyitható; itthoni egység nélkül nincs küldés
        szerver.vilagon { falum().fa = 100.0; falum().egysegek["spear"] = 0; falum().egysegek["sword"] = 0 }
        compose.onNodeWithTag("frissites").performClick()
        gorget(s(R.string.nincs_itthon_kuldheto_egyseg))
        assertFalse(latszik(s(R.string.sereget_kuldok)))
        gorget("Modest gatherers")
        // With only 100 wood, tier 2's unlock button is now disabled as well.
        compose.onAllNodesWithText(s(R.string.kinyitom))[0].assertIsNotEnabled()
    }
}
