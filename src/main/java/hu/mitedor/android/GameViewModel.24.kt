package hu.mitedor.android

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import hu.mitedor.core.model.CommandsResponse
import hu.mitedor.core.model.FarmResponse
import hu.mitedor.core.model.GroupsResponse
import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.repo.GameRepository
import hu.mitedor.core.repo.ResourceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// This file shows the last part of the GameViewModel class: the group, farm,
// simulation and sign-out actions that start work on the view model's scope. It uses
// these members declared in the other parts:
//   private fun getWork(): CoroutineScope
//   fun getApi(): MitedorApi
//   private fun perform(success: Uzenet, reload: suspend () -> Unit, body: suspend () -> Unit): Job
class GameViewModel(app: Application) : ViewModel() {
    internal val repo: GameRepository = GameRepository(app)

    private val scope: CoroutineScope = viewModelScope

    val commands: StateFlow<ResourceState<CommandsResponse>> = repo.commands.state
    val groups: StateFlow<ResourceState<GroupsResponse>> = repo.groups.state
    val farm: StateFlow<ResourceState<FarmResponse>> = repo.farm.state
    private val _simulation = MutableStateFlow(SimulationState())
    private val map = repo.map.state

    fun groupRename(id: Long, name: String) =
        perform(
            uz(R.string.siker_uj_nev, name),
            reload = { repo.groups.load(force = true) },
        ) { getApi().groupRename(id, name) }

    fun groupDelete(id: Long, name: String) =
        perform(
            uz(R.string.siker_torolve, name),
            reload = { repo.groups.load(force = true) },
        ) { getApi().groupDelete(id) }

    /** Moves a village into or out of a group. */
    fun groupSetVillage(id: Long, villageId: Long, member: Boolean) =
        perform(
            if (member) uz(R.string.a_falu_bekerult_a_csoportba) else uz(R.string.a_falu_kikerult_a_csoportbol),
            reload = { repo.groups.load(force = true) },
        ) { getApi().groupSetVillage(id, villageId, member) }

    // ── Farm ──────────────────────────────────────────────────────────────
    fun farmSend(targetId: Long, templateId: Long, targetName: String) =
        perform(
            uz(R.string.siker_portya_indult, targetName),
            reload = {
                repo.refresh(true)
                repo.commands.load(force = true)
            },
        ) { getApi().farmSend(targetId, templateId) }

    fun setFarmRadius(radius: Int) = getWork().launch {
        // The radius is stored before the forced reload, so the farm list is fetched after the
        // change.
        repo.setFarmRadius(radius)
        repo.farm.load(force = true)
    }

    // ── Simulator ─────────────────────────────────────────────────────────
    fun simulate(attacker: Map<String, Int>, defender: Map<String, Int>, wall: Int) = getWork().launch {
        // A call made while a simulation is still running returns at once, without a second server
        // request.
        if (_simulation.value.running) return@launch
        // The previous result stays visible while the new run is in flight; only the old error is
        // cleared.
        _simulation.value = _simulation.value.copy(running = true, error = null)
        try {
            val res = getApi().simulate(attacker, defender, wall)
            // A fresh state drops the running flag and any error in one step.
            _simulation.value = SimulationState(result = res)
        } catch (err: ApiFailure) {
            // Clearing running here lets the user retry; the last good result is kept beside the
            // error.
            _simulation.value = _simulation.value.copy(running = false, error = LoginViewModel.describe(err))
        }
    }

    fun signOut(onDone: () -> Unit) = getWork().launch {
        try {
            repo.signOut()
        } catch (err: ApiFailure) {
            // signing out locally goes on even when the server call fails
        }
        // This runs after the local sign-out whether or not the server call failed.
        onDone()
    }
}
