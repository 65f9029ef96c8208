/*
 * Checks the inventory screen: the treasury count, using a pack and a production boost, and
 * turning relics on and off, with each change confirmed on screen and in the player's server
 * record. Relic behaviour depends on a limit of two active relics, visible in the 1/2 and 2/2
 * counters, and ereklyeKorlat sets that state up directly on the server before sign-in.
 */
package hu.mitedor.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KeszletTest : AppTeszt() {
    // 31. INVENTORY: kincstár, tárgy használata (csomag és termelésnövelő), ereklye be- és kikapcsolása.
    @Test fun kincstarTargyakEreklyek() {
        // Setting coins on the server before sign-in is what makes the 7 appear in the treasury.
        szerver.vilagon { jatekos(nev)!!.erme = 7 }
        belep()
        kepernyo(Screen.INVENTORY)
        varSzovegre(s(R.string.kincstar))
        assertTrue(latszik("7"))
        gorget("Resource pack")
        megnyom("Open")
        varSzovegre("Resource pack used.")
        gorget(s(R.string.ip_db_3, 1))
        // Opening one pack leaves one res_pack, matching the count of 1 on screen.
        szerver.vilagon { assertEquals(1, jatekos(nev)!!.targyak["res_pack"]) }

        gorget("Use")
        megnyom("Use")
        varSzovegre("Production boost used.")
        gorget(s(R.string.termelesnovelo_fut))
        varSzovegre("+20% production")

        gorget("Holy spear")
        // Before activation the attack bonus line reads none; after it, infantry +10%.
        assertTrue(latszik(s(R.string.relikvia_tamadasban, "none")))
        assertTrue(!latszik("Taltos horseshoe"))
        megnyom(s(R.string.relikvia_bekapcsol))
        varSzovegre(s(R.string.siker_relikvia_be, "Holy spear"))
        gorget(s(R.string.relikvia_aktiv, 1, 2))
        assertTrue(latszik(s(R.string.relikvia_tamadasban, "infantry +10%")))
        szerver.vilagon { assertEquals(listOf("relic_spear"), jatekos(nev)!!.aktivRelikviak) }
        gorget(s(R.string.relikvia_kikapcsol))
        megnyom(s(R.string.relikvia_kikapcsol))
        varSzovegre(s(R.string.siker_relikvia_ki, "Holy spear"))
        szerver.vilagon { assertTrue(jatekos(nev)!!.aktivRelikviak.isEmpty()) }
        // Az ősi pajzs mindkét példánya bekapcsolható, és mindkettő hozzáadja a bónuszát.
        repeat(2) { megnyom(s(R.string.relikvia_bekapcsol), 1); gorget(s(R.string.relikvia_db, it + 1, 2)) }
        // Two active shield copies stack, so the defence line reads infantry +20%.
        assertTrue(latszik(s(R.string.relikvia_vedelemben, "infantry +20%")))
    }

    /** Ereklyék: a be nem kapcsolt példány kapcsolható be, de a korlát elérésekor nem; a bekapcsolt kikapcsolható. */
    @Test fun ereklyeKorlat() {
        // Active spear and shield fill the limit of two, and the single horseshoe stays inactive.
        szerver.vilagon { jatekos(nev)!!.apply { relikviak["relic_horse"] = 1; aktivRelikviak += listOf("relic_spear", "relic_shield") } }
        belep()
        kepernyo(Screen.INVENTORY)
        gorget(s(R.string.relikvia_aktiv, 2, 2))
        gorget("Taltos horseshoe")
        // Each matching clickable node maps to true when it has no Disabled property, that is,
        // when it is enabled; the list follows the order of the semantics tree.
        fun gombok(felirat: Int) = compose.onAllNodes(hasText(s(felirat)) and hasClickAction()).fetchSemanticsNodes()
            .map { it.config.getOrNull(SemanticsProperties.Disabled) == null }
        // Lándzsa: 1/1 aktív; pajzs: 1/2 aktív; patkó: 0/1 aktív, a korlát (2) betelt.
        assertEquals(listOf(false, false), gombok(R.string.relikvia_bekapcsol))
        // Both deactivate buttons stay enabled at the limit, and the two activate buttons, for the
        // second shield copy and the horseshoe, are disabled.
        assertEquals(listOf(true, true), gombok(R.string.relikvia_kikapcsol))
    }
}
