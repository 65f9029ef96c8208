/*
 * Tests the Flags screen: raising and then lowering a flag through the UI, and how two cases are
 * shown, an equipped flag the screen's list does not contain and a flag the player owns none of.
 * The jatekos getter reads the player from the server again on every use, so the checks after each
 * button press see the current zaszlo.
 */
package hu.mitedor.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ZaszlokTest : AppTeszt() {
    private val jatekos get() = szerver.vilagon { jatekos(nev)!! }

    // 19. FLAGS: zászló felhúzása, majd levétele.
    @Test fun zaszlotFelhuzEsLevesz() {
        belep()
        kepernyo(Screen.FLAGS)
        varSzovegre(s(R.string.nincs_felhuzva_zaszlo_a_motor_19))
        megnyom(s(R.string.felhuz))
        varSzovegre(s(R.string.siker_felhuzva, "Flag of plenty"))
        // The server records the raised flag by its key; after lowering, the field is the empty
        // string.
        assertEquals("flag_resources", jatekos.zaszlo)
        varSzovegre(s(R.string.ip_szint_2, 2))
        varSzovegre("+4%")
        varSzovegre(s(R.string.zaszlo_felhuzva))
        megnyom(s(R.string.levesz))
        varSzovegre(s(R.string.a_zaszlo_leveve))
        assertEquals("", jatekos.zaszlo)
        varSzovegre(s(R.string.nincs_felhuzva_zaszlo_a_motor_19))
    }

    /** A listában nem szereplő felhúzott zászló a kulcsával és szintjével látszik; amiből nincs, az nem húzható fel. */
    @Test fun ismeretlenFelhuzottEsHianyzoZaszlo() {
        // The player owns flag_old at level 3 and has it raised, a key missing from the screen's
        // list, so it shows by key and level without the raised badge.
        szerver.vilagon { jatekos(nev)!!.apply { zaszlok["flag_old"] = 3; zaszlo = "flag_old" } }
        belep()
        kepernyo(Screen.FLAGS)
        varSzovegre("flag_old")
        varSzovegre(s(R.string.ip_szint_2, 3))
        assertFalse(latszik(s(R.string.zaszlo_felhuzva)))
        gorget("Flag of assault")
        varSzovegre(s(R.string.nincs_belole))
        gorget(s(R.string.levesz))
        megnyom(s(R.string.levesz))
        varSzovegre(s(R.string.nincs_felhuzva_zaszlo_a_motor_19))
    }
}
