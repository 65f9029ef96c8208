package hu.mitedor.android

import android.content.Context
import androidx.lifecycle.ViewModel
import hu.mitedor.core.model.BuildingsResponse
import hu.mitedor.core.model.Report
import hu.mitedor.core.model.ReportsResponse
import hu.mitedor.core.model.RespawnResponse
import hu.mitedor.core.model.VillageInfo
import hu.mitedor.core.model.VillageViewResponse
import hu.mitedor.core.model.WorldsResponse
import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.repo.GameRepository
import hu.mitedor.core.repo.ResourceState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GameViewModel(
    context: Context,
) : ViewModel() {
    /**
     * Each view model builds its own repository from the given context.
     */
    private val repo = GameRepository(context)

    /**
     * These are the repository's own flows, not copies, so every load the repository performs
     * shows up here directly.
     */
    val buildings: StateFlow<ResourceState<BuildingsResponse>> = repo.buildings
    val reports: StateFlow<ResourceState<ReportsResponse>> = repo.reports
    val villageView: StateFlow<ResourceState<VillageViewResponse>> = repo.villageView
    val worlds: StateFlow<ResourceState<WorldsResponse>> = repo.worlds
    val respawn: StateFlow<ResourceState<RespawnResponse>> = repo.respawn

    /** A reszletezo dialogusban megnyitott jelentes. */
    private val _openReport = MutableStateFlow<Report?>(null)

    /** Map-panel infopanel allapota: melyik falut vizsgaljuk eppen. */
    data class VillageInfoState(
        val info: VillageInfo? = null,
        val loading: Boolean = false,
        val error: String? = null,
    )

    private val _villageInfo = MutableStateFlow(VillageInfoState())
    val villageInfo: StateFlow<VillageInfoState> = _villageInfo.asStateFlow()

    /** Falu reszletes adatainak betoltese. */
    fun showVillageInfo(id: Long): Job = work.launch {
        // Replacing the whole state drops any earlier info or error while the new village loads.
        _villageInfo.value = VillageInfoState(loading = true)
        // Only ApiFailure is turned into an error message here; other exceptions propagate out of
        // the launched job.
        _villageInfo.value = try {
            VillageInfoState(info = repo.villageInfo(id))
        } catch (failure: ApiFailure) {
            VillageInfoState(error = LoginViewModel.describe(failure))
        }
    }

    fun closeVillageInfo() {
        // Back to the empty default: no village, not loading, no error.
        _villageInfo.value = VillageInfoState()
    }

    fun selectWorld(id: String, name: String) = perform(
        success = uz(R.string.siker_vilagvaltas, name),
        reload = {
            repo.worlds.load(force = true)
            repo.respawn.load(force = true)
            repo.refresh(force = true)
            repo.villageView.load(force = true)
        },
    ) { getApi().selectWorld(id) }

    fun chooseRespawn(direction: String) = perform(
        success = uz(R.string.az_uj_falud_megalapitva),
        reload = {
            repo.respawn.load(force = true)
            repo.refresh(force = true)
            repo.villageView.load(force = true)
            repo.buildings.load(force = true)
        },
    ) { getApi().chooseRespawn(direction) }

    /** A falu atnevezese. */
    fun renameVillage(name: String) = perform(
        success = uz(R.string.siker_falu_neve, name),
        reload = {
            repo.refresh(force = true)
            repo.villageView.load(force = true)
        },
    ) { getApi().renameVillage(name) }

    /** A jelentes torlese. */
    fun deleteReport(id: Long): Job {
        // Cleared before the delete request is sent, so the detail dialog closes even when the
        // delete later fails.
        _openReport.value = null   // a reszletezo lezarul
        return perform(
            success = uz(R.string.a_jelentes_torolve),
            reload = {
                repo.reports.load(force = true)
                repo.refresh(force = true)
            },
        ) { getApi().deleteReport(id) }
    }

}
