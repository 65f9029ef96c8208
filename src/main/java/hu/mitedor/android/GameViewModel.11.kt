package hu.mitedor.android

import androidx.lifecycle.ViewModel
import hu.mitedor.core.model.CommandsResponse
import hu.mitedor.core.repo.GameRepository
import hu.mitedor.core.repo.ResourceState
import hu.mitedor.core.repo.TribeOrNone
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

/**
 * Each action hands perform a success message and a reload lambda naming the repo state to load
 * again; only actions that change membership or armies also call repo.refresh(true).
 */
class GameViewModel(
    private val repo: GameRepository,
    val commands: StateFlow<ResourceState<CommandsResponse>>,
    val tribe: StateFlow<ResourceState<TribeOrNone>>,
) : ViewModel() {

    // ---- Klánok -----------------------------------------------------------
    fun createTribe(name: String, tag: String) =
        perform(uz(R.string.siker_megalapitva, name),
            reload = { repo.tribe.load(true); repo.refresh(true) }) { api.createTribe(name, tag) }

    /**
     * Leaving changes membership, so the reload matches createTribe and acceptTribeInvite, not the
     * tribe-only reload of profile edits.
     */
    fun leaveTribe() =
        perform(uz(R.string.kileptel_a_klanbol),
            reload = { repo.tribe.load(true); repo.refresh(true) }) { api.leaveTribe() }

    fun setTribeProfile(profile: String) =
        perform(uz(R.string.a_klan_bemutatkozasa_elmentve),
            reload = { repo.tribe.load(true) }) { api.setTribeProfile(profile) }

    fun inviteToTribe(username: String) =
        perform(uz(R.string.siker_meghivva, username),
            reload = { repo.tribe.load(true) }) { api.inviteToTribe(username) }

    /**
     * name only fills the message; the request sends tribeId alone.
     */
    fun acceptTribeInvite(tribeId: Long, name: String) =
        perform(uz(R.string.siker_beleptel, name),
            reload = { repo.tribe.load(true); repo.refresh(true) }) { api.acceptTribeInvite(tribeId) }

    // ---- Sereg-visszahívás --------------------------------------------------
    fun recallCommand(id: Long, recall: Boolean) =
        perform(
            if (recall) uz(R.string.az_orseg_hazaindult) else uz(R.string.a_sereg_visszafordult),
            reload = { repo.commands.load(true); repo.refresh(true) },
        ) { api.recallCommand(id, recall) }

}
