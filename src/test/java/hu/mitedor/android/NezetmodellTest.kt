/*
 * Exercises GameViewModel and the session repository directly, without the UI, after a real login
 * to the server. One test checks that an action reloads screen data along with its success
 * message, that a second action sent while one is running is dropped, and that a server rejection
 * comes back as a failed message. The other test keeps two requests pending by holding the server
 * world lock, clears the repository, and checks that the late responses do not bring the old data
 * back.
 */
package hu.mitedor.android

import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A nézetmodell, ahogy minden képernyő akciója használja, az app munkamenetével a helyettesítő szerver ellen. */
class NezetmodellTest : AppTeszt() {
    // A képernyőváltás betölti a képernyő adatait; a művelet a sikerüzenet előtt újratölt; amíg fut, a következőt
    // eldobja; az elutasított művelet a szerver üzenetét hibaként adja.
    @Test fun muveletUjratoltesFoglaltsagEsElutasitas() = runBlocking {
        val munkamenet = SessionHolder.open(ctx, szerver.cim)
        munkamenet.api.login(nev, jelszo, "teszt")
        // The view model is given the runBlocking scope, so the jobs it returns can be joined
        // right here.
        val vm = GameViewModel(munkamenet.repo, this)
        vm.show(Screen.BUILDINGS).join()
        assertTrue(vm.buildings.value.value!!.buildQueue.isEmpty())

        // The first build is not joined before the second starts, so the second arrives while the
        // first is running and is dropped. Only main ends up in the queue, both on the server and
        // in the view model.
        val elso = vm.build("main", "Főépület")
        vm.build("wood", "Favágó").join()
        elso.join()
        assertEquals(listOf("main"), szerver.vilagon { aktivFalu(jatekos(nev)!!)!!.epitesiSor.map { it.building } })
        assertEquals(listOf("main"), vm.buildings.value.value!!.buildQueue.map { it.building })
        // The success message is the one for the first build, and by now the view model's queue
        // already matches the server's.
        assertEquals(s(R.string.siker_epites_sorban, "Főépület"), vm.action.value.message!!.szovege(ctx))
        assertFalse(vm.action.value.failed)

        vm.build("nincs", "Nincs").join()
        assertTrue(vm.action.value.failed)
        // An unknown building id fails, and the message is the server's own rejection text, passed
        // through unchanged.
        assertEquals("Unknown building.", vm.action.value.message!!.szovege(ctx))
    }

    // A kiürítés (nyelvváltás, újrakezdés) alatt még futó lekérések eredménye nem hozza vissza az előző adatokat:
    // az áttekintés és a képernyő adatai üresek maradnak.
    @Test fun kiuritesFutoLekeresKozben() = runBlocking {
        val munkamenet = SessionHolder.open(ctx, szerver.cim)
        munkamenet.api.login(nev, jelszo, "teszt")
        val repo = munkamenet.repo
        val tart = CountDownLatch(1)
        val fogva = CountDownLatch(1)
        // Amíg a világ zárolva van, a szerver nem válaszol: a lekérések addig függőben maradnak.
        thread { szerver.vilagon { fogva.countDown(); tart.await() } }
        fogva.await()
        val lekeresek = listOf(
            async(Dispatchers.IO) { repo.refresh() },
            async(Dispatchers.IO) { repo.buildings.load() },
        )
        // Both loads must report loading before clear is called; otherwise clear could run first
        // and the test would prove nothing.
        while (!repo.state.value.loading || !repo.buildings.state.value.loading) delay(10)
        repo.clear()
        tart.countDown()
        lekeresek.awaitAll()
        // Both requests finish after the lock is released, yet the overview and the building data
        // stay null.
        assertNull(repo.state.value.overview)
        assertNull(repo.buildings.state.value.data)
    }
}
