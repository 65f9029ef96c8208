/*
 * Checks the quests screen end to end against the server world, and separately checks the pure
 * functions kuldetesSzures and kiemeltKuldetes, which order, filter and pick the highlighted
 * quest. The UI test claims the claimable quest and confirms that the server recorded the claim
 * and paid the reward. It then switches between the done and in-progress tabs and checks which
 * quest titles each tab shows.
 */
package hu.mitedor.android

import hu.mitedor.android.ui.KuldetesSzuro
import hu.mitedor.android.ui.kiemeltKuldetes
import hu.mitedor.android.ui.kuldetesSzures
import hu.mitedor.core.model.Quest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KuldetesekTest : AppTeszt() {
    // 18. QUESTS: lista a kiemelt küldetéssel, átvétel, szűrés a fülekkel.
    @Test fun listaAtvetelSzures() {
        belep()
        kepernyo(Screen.QUESTS)
        gorget(s(R.string.kuldetes_atveheto_cim))
        gorget(s(R.string.atvesz))
        megnyom(s(R.string.atvesz))
        varSzovegre(s(R.string.siker_jutalom_raktarban, "Gather 1000 wood"))
        // The claim must reach the server: resources_1 is listed as claimed, and the active
        // village holds at least 2100 wood, so the reward landed in storage.
        assertTrue(szerver.vilagon { "resources_1" in jatekos(nev)!!.atvettKuldetes })
        assertTrue(szerver.vilagon { aktivFalu(jatekos(nev)!!)!!.fa } >= 2100.0)

        // The done tab label carries a count, here 1, because only the quest just claimed is both
        // complete and claimed.
        gorget(s(R.string.kuldetes_szuro_kesz, 1))
        megnyom(s(R.string.kuldetes_szuro_kesz, 1))
        gorget("✓ " + s(R.string.kuldetes_atveve))
        assertTrue(latszik("Gather 1000 wood"))
        assertTrue(!latszik("30 spearmen"))
        gorget(s(R.string.kuldetes_szuro_folyamatban))
        megnyom(s(R.string.kuldetes_szuro_folyamatban))
        gorget("30 spearmen")
        assertTrue(!latszik("Gather 1000 wood"))
    }

    /** Fülek: az „összes” sorrendje átvehető → folyamatban → kész; a kiemelt az első átvehető, különben az első folyamatban lévő. */
    @Test fun szuresEsKiemeles() {
        val kesz = Quest("kesz", complete = true, claimed = true)
        val folyik = Quest("folyik")
        val atveheto = Quest("atveheto", complete = true)
        val folyik2 = Quest("folyik2")
        val lista = listOf(kesz, folyik, atveheto, folyik2)
        fun ids(sz: KuldetesSzuro) = kuldetesSzures(lista, sz).map { it.id }
        // The all tab orders quests as claimable (complete but unclaimed), then in progress, then
        // done, and keeps input order inside each group, so folyik comes before folyik2.
        assertEquals(listOf("atveheto", "folyik", "folyik2", "kesz"), ids(KuldetesSzuro.MIND))
        assertEquals(listOf("atveheto"), ids(KuldetesSzuro.ATVEHETO))
        assertEquals(listOf("folyik", "folyik2"), ids(KuldetesSzuro.FOLYAMATBAN))
        assertEquals(listOf("kesz"), ids(KuldetesSzuro.KESZ))

        assertEquals("atveheto", kiemeltKuldetes(lista)?.id)
        // When no quest is claimable, the first in-progress quest is highlighted; a list of only
        // done quests, or an empty list, gives null.
        assertEquals("folyik", kiemeltKuldetes(listOf(kesz, folyik, folyik2))?.id)
        assertNull(kiemeltKuldetes(listOf(kesz)))
        assertNull(kiemeltKuldetes(emptyList()))
    }
}
