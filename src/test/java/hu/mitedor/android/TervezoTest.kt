package hu.mitedor.android

import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class TervezoTest : AppTeszt() {
    // 30. PLANNER: útidők a célhoz, indulási terv a megadott érkezésre.
    @Test fun utidokEsInditasiTerv() {
        belep()
        kepernyo(Screen.PLANNER)
        mezo(s(R.string.cel_x)).performTextInput("505")
        mezo(s(R.string.cel_y)).performTextInput("499")
        gomb(s(R.string.szamold_ki))
        gorget(s(R.string.cel_es_erkezes))
        // Az 505|499 mező √26 ≈ 5,1 mezőre van; itthon 20 dárdás.
        varSzovegre(s(R.string.tavolsag_1f_mezo, Math.sqrt(26.0)))
        gorget(s(R.string.ip_itthon, 20))
    }

    // A tervező törzse: nem pozitív koordinátánál nem kér, az érkezést abszolút időként küldi, hibánál a régi terv marad.
    @Test fun tervetSzamolSzabalyai() = runBlocking {
        val munkamenet = Session.create(ctx, szerver.cim)
        munkamenet.api.login(nev, jelszo, "teszt")
        // The view model runs its work on Dispatchers.IO, so each tervetSzamol call is joined
        // before vm.terv is read.
        val vm = GameViewModel(munkamenet.repo, CoroutineScope(Dispatchers.IO))

        vm.tervetSzamol(0, 499, 3600).join()
        vm.tervetSzamol(505, -2, 3600).join()
        assertNull(vm.terv.value)

        vm.tervetSzamol(505, 499, 3600).join()
        val terv = vm.terv.value!!
        val most = munkamenet.repo.clock.now()
        // most is read after the request, so the window is ten seconds wide: if the plan was made
        // at 1000 and most reads 1003, arriveAt 4600 lies in 4593..4603.
        assertTrue(terv.arriveAt in most + 3590..most + 3600)
        // Each unit row departs its own travel time before the shared arrival; for the sword row
        // that gap is 6731 seconds.
        assertEquals(terv.arriveAt - 6731, terv.units.single { it.key == "sword" }.departAt)

        // Most (0 mp): a szerver a leglassabb itthoni egységhez (szablyás) igazít.
        vm.tervetSzamol(505, 499, 0).join()
        assertEquals("sword", vm.terv.value!!.slowestKey)
        // With 0 seconds requested, arrival is at most one sword trip (6731 s) plus ten seconds of
        // slack after now.
        assertTrue(vm.terv.value!!.arriveAt in most..most + 6731 + 10)

        val utolso = vm.terv.value
        szerver.leallit()
        vm.tervetSzamol(510, 510, 60).join()
        // assertSame checks that the failed request left the very same plan object in place, not
        // just an equal copy.
        assertSame(utolso, vm.terv.value)
        munkamenet.close()
    }
}
