package hu.mitedor.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import hu.mitedor.core.model.BuildingsResponse
import hu.mitedor.core.model.InventoryResponse
import hu.mitedor.core.model.QuickButtonsResponse
import hu.mitedor.core.model.RelicsResponse
import hu.mitedor.core.model.StatsHistoryResponse
import hu.mitedor.core.model.UnitsResponse
import hu.mitedor.core.model.WarsResponse
import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.repo.GameRepository
import hu.mitedor.core.repo.ResourceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GameViewModel(internal val repo: GameRepository) : ViewModel() {
    private val scope = CoroutineScope(viewModelScope.coroutineContext + SupervisorJob())

    val buildings: StateFlow<ResourceState<BuildingsResponse>> = MutableStateFlow(ResourceState())
    val units: StateFlow<ResourceState<UnitsResponse>> = MutableStateFlow(ResourceState())

    val map: StateFlow<MapView> = MutableStateFlow(MapView())
    private val _haboruk = MutableStateFlow(WarsResponse())

    private val _keszlet = MutableStateFlow(InventoryResponse())

    private val _profilFul = MutableStateFlow(ProfilFul.NINCS)

    fun profilFulra(ful: ProfilFul) {
        _profilFul.value = ful
    }

    val ugyek = _ugyek.asStateFlow()

    val ugy = _ugy.asStateFlow()

    val meghivo = _meghivo.asStateFlow()

    private val _pontTortenet = MutableStateFlow(StatsHistoryResponse())
    val pontTortenet = _pontTortenet.asStateFlow()

    /**
     * A failed request is ignored and the previous history stays visible, starting from an empty
     * StatsHistoryResponse.
     */
    fun pontTortenetetBetolt() = work.launch {
        try {
            _pontTortenet.value = api.statsHistory()
        } catch (_: ApiFailure) { }
    }

    /**
     * On ApiFailure the last loaded wars are kept, so a failure shows stale data rather than
     * nothing.
     */
    fun haborukatBetolt() = work.launch {
        try {
            _haboruk.value = api.wars()
        } catch (_: ApiFailure) { }
    }

    internal suspend fun keszletetBetolt() {
        // Egymás után: a készlet hibája nem akadályozza a relikviák betöltését.
        try {
            _keszlet.value = api.inventory()
        } catch (_: ApiFailure) { }
        try {
            _relikviak.value = api.relics()
        } catch (_: ApiFailure) { }
    }

    private val _gyorsgombok = MutableStateFlow(QuickButtonsResponse())
    val gyorsgombok = _gyorsgombok.asStateFlow()

    internal suspend fun gyorsgombokBetolt() {
        try {
            _gyorsgombok.value = api.quickButtons()
        } catch (_: ApiFailure) { }
    }

    /**
     * The id is sent as a string field. After the action, repo, buildings and units reload in that
     * order.
     */
    fun gyorsgombFuttat(id: Long): Job = performValasszal(
        reload = {
            repo.refresh(true)
            repo.buildings.load(true)
            repo.units.load(true)
        },
    ) {
        val valasz = api.quickAction("run", mapOf("id" to id.toString()))
        // The action's response replaces the whole quick-button list.
        _gyorsgombok.value = valasz
        // An empty or whitespace-only notice falls back to the generic "done" text.
        valasz.notice.ifBlank { null }?.let { Uzenet(it) } ?: uz(R.string.kesz)
    }

    /**
     * The success message comes from the caller, not the response; the response still replaces the
     * quick-button list.
     */
    fun gyorsgombMuvelet(action: String, fields: Map<String, String>, siker: Uzenet) = perform(siker) {
        _gyorsgombok.value = api.quickAction(action, fields)
    }

    private val _relikviak = MutableStateFlow(RelicsResponse())
    val relikviak = _relikviak.asStateFlow()
}
