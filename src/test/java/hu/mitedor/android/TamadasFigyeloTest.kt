/*
 * Runs the TamadasFigyelo worker directly with WorkManager's test builder and reads the posted
 * notifications from Robolectric's notification-manager shadow. The first test seeds an incoming
 * attack and a defender report, expects matching notifications, and expects no repeats on a second
 * run. The second test checks the pure rules of TamadasUzenet and JatekUzenet.
 */
package hu.mitedor.android

import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import hu.mitedor.core.model.BuildOrder
import hu.mitedor.core.model.Command
import hu.mitedor.core.model.Report
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A háttérfigyelő értesítései (33. feladat). */
class TamadasFigyeloTest : AppTeszt() {

    /**
     * doWork is called synchronously inside runBlocking, with no scheduling involved.
     */
    private fun fut(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<TamadasFigyelo>(ctx).build().doWork() }

    private fun ertesitesek(): List<Pair<String, String>> =
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.map {
            it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        }

    // 33. Belépés után a figyelő jelez a bejövő támadásról, az új védői jelentésről és a játékmester üzenetéről;
    // a következő futás nem ismétel.
    @Test fun figyeloErtesit() {
        belep()
        // Fél perc tartalék: a figyelő egy kicsit később fut, és a hátralévő időt lefelé kerekíti.
        szerver.bejovoTamadas(nev, mpMulva = 150 * 60 + 30)
        szerver.jelentes(nev, Report(type = "attack", ownerRole = "defender", attacker = "Bator", target = "Otthon"))

        assertEquals(ListenableWorker.Result.success(), fut())
        val elso = ertesitesek()
        val ido = s(R.string.push_ora_perc_mulva, 2, 30)
        assertTrue(elso.toString(), s(R.string.tamadas_erkezik) to s(R.string.push_sereg_erkezik, "Bator", ido) in elso)
        assertTrue(elso.toString(), s(R.string.megvedted_a_falut) to s(R.string.push_tamadas_elbukott, "Bator", "Otthon") in elso)
        assertTrue(elso.toString(), elso.any { it.first == s(R.string.jatekmester_uzenete) && nev in it.second })

        assertEquals(ListenableWorker.Result.success(), fut())
        // An unchanged count after the second run shows nothing was posted twice.
        assertEquals(elso.size, ertesitesek().size)
    }

    // A figyelő szabályai: mikorra érkezik a sereg, mi számít új jelentésnek / hírnek, mikor ürült ki az építési sor.
    @Test fun ertesitesSzabalyok() {
        // ido returns the second format argument of the text for an arrival mp seconds after the
        // now value 1000.
        fun ido(mp: Long) = TamadasUzenet.keszit(Command(type = "attack", sourceUser = "Bator", arriveAt = 1_000 + mp), 1_000).second.args[1]
        assertEquals(uz(R.string.percen_belul), ido(59))
        // Under a minute and already past both give the within-a-minute text; 119 floors to 1
        // minute, 7200 is 2 hours with no minutes, and 3660 is 1 h 1 min.
        assertEquals(uz(R.string.percen_belul), ido(-30))
        assertEquals(uz(R.string.push_perc_mulva, 1L), ido(119))
        assertEquals(uz(R.string.push_ora_mulva, 2L), ido(120 * 60))
        assertEquals(uz(R.string.push_ora_perc_mulva, 1L, 1L), ido(61 * 60))
        // A support with no sender gives the reinforcement title and the unknown name.
        val (cim, szoveg) = TamadasUzenet.keszit(Command(type = "support", arriveAt = 0), 0)
        assertEquals(uz(R.string.erosites_erkezik), cim)
        assertEquals(uz(R.string.ismeretlen), szoveg.args[0])

        val jelentesek = listOf(
            Report(id = 1, ownerRole = "defender"), Report(id = 2, ownerRole = "attacker"),
            Report(id = 3, ownerRole = "defender", read = true), Report(id = 4, ownerRole = "defender"),
        )
        // Only report 1 counts: 2 belongs to an attacker, 3 is read, and 4 is in the seen set,
        // whose ids are strings.
        assertEquals(listOf(1L), JatekUzenet.ujJelentesek(jelentesek, setOf("4")).map { it.id })
        // conquered decides the title even with won set.
        assertEquals(uz(R.string.elvesztettel_egy_falut), JatekUzenet.jelentesSzoveg(Report(conquered = true, won = true)).first)

        val most = 1_000_000L
        val hirek = listOf(
            hu.mitedor.core.model.Notification(1, "victory", "friss", createdAt = most - JatekUzenet.GYOZELEM_FRISSESSEG),
            hu.mitedor.core.model.Notification(2, "victory", "regi", createdAt = most - JatekUzenet.GYOZELEM_FRISSESSEG - 1),
            hu.mitedor.core.model.Notification(3, "gm", "gm", createdAt = most),
            hu.mitedor.core.model.Notification(4, "victory", "olvasott", read = true, createdAt = most),
        )
        // A victory exactly GYOZELEM_FRISSESSEG old still counts, one second older does not; the
        // read item and the "gm" item are excluded.
        assertEquals(listOf(1L), JatekUzenet.ujGyozelmiErtesitesek(hirek, emptySet(), most).map { it.id })
        assertEquals(emptyList<Long>(), JatekUzenet.ujJatekmesteriErtesitesek(hirek, setOf("3"), most).map { it.id })

        // The queue counts as emptied only when there was work before and the list is now empty.
        assertTrue(JatekUzenet.epitkezesKiurult(emptyList(), voltMunka = true))
        assertFalse(JatekUzenet.epitkezesKiurult(emptyList(), voltMunka = false))
        assertFalse(JatekUzenet.epitkezesKiurult(listOf(BuildOrder()), voltMunka = true))
    }
}
