/*
 * Drives the academy flow after login. It opens the academy at level 1 with no coin, mints a gold
 * coin and checks that the server world recorded one. It then trains a noble from that coin. The
 * final server checks show the coin spent and exactly one snob in the active village's training
 * queue.
 */
package hu.mitedor.android

import org.junit.Assert.assertEquals
import org.junit.Test

class AkademiaTest : AppTeszt() {
    // 21. ACADEMY: aranyérme verése, majd nemes kiképzése az érméből.
    @Test fun ermeVereseEsNemesKepzese() {
        belep()
        kepernyo(Screen.ACADEMY)
        varSzovegre(s(R.string.ip_nemesi_udvar_szint, 1))
        gorget(s(R.string.nincs_aranyermed))
        gorget(s(R.string.ermet_ver))
        megnyom(s(R.string.ermet_ver))
        varSzovegre(s(R.string.az_aranyerme_elkeszult))
        assertEquals(1, szerver.vilagon { jatekos(nev)!!.erme })
        compose.waitUntil(15_000) { !latszik(s(R.string.nincs_aranyermed)) }

        gorget(s(R.string.nemest_kepez))
        megnyom(s(R.string.nemest_kepez))
        varSzovegre(s(R.string.a_nemes_kikepzese_elindult))
        gorget(s(R.string.mar_kepzel_egy_nemest))
        gorget(s(R.string.kikepzes_alatt))
        szerver.vilagon {
            assertEquals(0, jatekos(nev)!!.erme)
            assertEquals(listOf(mapOf("snob" to 1)), aktivFalu(jatekos(nev)!!)!!.kepzesiSor.map { it.unitCounts })
        }
    }
}
