package hu.mitedor.android

import androidx.lifecycle.ViewModel
import hu.mitedor.core.repo.GameRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Part 8 of 22 of the GameViewModel class. It holds the setters for sitter, auto-build
// and farm template, and the notification actions that mark items read.
// Members used here but declared in other parts:
//   private val work: CoroutineScope
//   val api: MitedorApi
//   private fun perform(success: Uzenet, reload: suspend () -> Unit, body: suspend () -> Unit): Job

// ─── ViewModel: állapot + műveletek ─────────────────────────────────────────────

class GameViewModel : ViewModel() {
    private val repo = GameRepository.get()

    /**
     * A blank name picks the revoke message but still makes the same setSitter call, so one call
     * both sets and clears the sitter. Premium state is then reloaded.
     */
    fun setSitter(username: String): Job = perform(
        if (username.isBlank()) R.string.a_gondnok_visszavonva.uz() else R.string.siker_gondnok.uz(username),
        { repo.premium.load(true) },
    ) { api.setSitter(username) }

    /**
     * The building is sent even when disabling. Only the message depends on enabled.
     */
    fun setAutoBuild(enabled: Boolean, building: String): Job = perform(
        if (enabled) R.string.automatikus_epites_bekapcsolva.uz() else R.string.automatikus_epites_kikapcsolva.uz(),
        { repo.premium.load(true) },
    ) { api.setAutoBuild(enabled, building) }

    fun setFarmTemplate(units: Map<String, Int>): Job = perform(
        R.string.a_portyazo_sereg_elmentve.uz(),
        { repo.premium.load(true) },
    ) { api.setFarmTemplate(units) }

    /**
     * Egy bejegyzés olvasottnak jelölése, majd az értesítések és a teljes állapot újratöltése.
     */
    fun ertesitestOlvasottra(id: Long): Job = work.launch {
        // A jelölés hibája ne akassza meg az újratöltést.
        runCatching { api.markNotificationRead(id) }
        // This runs whether or not the mark succeeded. The notification list reloads before the
        // full state refresh.
        repo.notifications.load(true)
        repo.refresh(true)
    }

    fun markAllNotificationsRead(): Job = perform(
        R.string.az_ertesitesek_olvasottak.uz(),
        { repo.notifications.load(true); repo.refresh(true) },
    ) { api.markAllNotificationsRead() }
}
