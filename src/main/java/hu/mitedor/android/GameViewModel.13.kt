package hu.mitedor.android

import androidx.lifecycle.ViewModel
import hu.mitedor.core.model.AchievementsResponse
import hu.mitedor.core.model.InventoryResponse
import hu.mitedor.core.model.PlannerPlan
import hu.mitedor.core.model.RestartStatusResponse
import hu.mitedor.core.model.VacationResponse
import hu.mitedor.core.model.WarsResponse
import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.repo.GameRepository
import hu.mitedor.core.repo.ResourceState
import hu.mitedor.core.repo.TribeOrNone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class GameViewModel : ViewModel() {

    /**
     * SupervisorJob keeps one failed child from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val repo = GameRepository(api, work)

    val haboruk: StateFlow<WarsResponse> = MutableStateFlow(WarsResponse(emptyList(), emptyList(), null))

    val keszlet: StateFlow<InventoryResponse> = MutableStateFlow(InventoryResponse(emptyList()))

    val megosztasUrl: StateFlow<String> = MutableStateFlow("")

    /**
     * The tribe state is reloaded with force after posting.
     */
    fun postToTribeForum(title: String, body: String) = perform(
        uz(R.string.a_bejegyzes_kikerult),
        reload = { repo.tribe.load(force = true) },
    ) { api.postToTribeForum(title, body) }

    fun setTribeRelation(otherTribeId: Long, relation: String) = perform(
        uz(R.string.a_viszony_frissitve),
        reload = { repo.tribe.load(force = true) },
    ) { api.setTribeRelation(otherTribeId, relation) }

    fun social(what: String, playerName: String, success: Uzenet) = perform(
        success,
        reload = { repo.refresh(force = true) },
    ) { api.social(what, playerName) }

    /**
     * Unlike the other actions, saving a profile triggers no reload.
     */
    fun saveProfile(text: String, place: String) = perform(
        uz(R.string.a_profil_elmentve),
    ) { api.saveProfile(text, place) }

    val szabadsag: StateFlow<VacationResponse> = MutableStateFlow(VacationResponse(active = false, until = 0))
    val terv: StateFlow<PlannerPlan> = MutableStateFlow(PlannerPlan())
    val celUtidok: StateFlow<CelUtidok> = MutableStateFlow(CelUtidok(emptyList(), emptyList()))
    val achievements: StateFlow<ResourceState<AchievementsResponse>> = repo.achievements
    val tribe: StateFlow<ResourceState<TribeOrNone>> = repo.tribe.state

    /**
     * Private writable backing flow, exposed read-only below. It starts as not restarting until
     * the first successful status query.
     */
    private val _ujrakezdes = MutableStateFlow(RestartStatusResponse(false))
    val ujrakezdes: StateFlow<RestartStatusResponse> = _ujrakezdes

    /**
     * Only ApiFailure is caught, so a failed status query keeps the last known value while any
     * other exception reaches the caller. It suspends so the restart reload can wait for it before
     * changing screen.
     */
    internal suspend fun ujrakezdesUjra() {
        try {
            _ujrakezdes.value = api.restartStatus()
        } catch (e: ApiFailure) {
            // Hiba esetén az előző állapot marad.
        }
    }

    val profilFul: StateFlow<ProfilFul> = MutableStateFlow(ProfilFul("", "", ""))

    /**
     * Launched on work and not awaited; the caller gets only the Job.
     */
    fun ujrakezdesAllapotatKer() = work.launch { ujrakezdesUjra() }

    /** A játék újraindítása; siker után az adatok újratöltődnek, és az áttekintő képernyő nyílik meg. */
    fun ujrakezd(jelszo: String, irany: String) = perform(
        uz(R.string.ujrakezdve),
        reload = {
            repo.clear()
            repo.refresh(force = true)
            ujrakezdesUjra()
            show(Screen.OVERVIEW)
        },
    ) { api.restart(jelszo, irany) }
}
