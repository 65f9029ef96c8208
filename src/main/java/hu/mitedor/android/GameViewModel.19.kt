package hu.mitedor.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import hu.mitedor.core.model.BuildingsResponse
import hu.mitedor.core.model.Report
import hu.mitedor.core.model.ReportsResponse
import hu.mitedor.core.model.VillageViewResponse
import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.repo.DeviceList
import hu.mitedor.core.repo.GameRepository
import hu.mitedor.core.repo.ResourceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class GameViewModel(internal val repo: GameRepository) : ViewModel() {
    private val scope: CoroutineScope = viewModelScope
    val buildings: StateFlow<ResourceState<BuildingsResponse>> = repo.buildings.state
    val reports: StateFlow<ResourceState<ReportsResponse>> = repo.reports.state
    val devices: StateFlow<ResourceState<DeviceList>> = repo.devices.state
    val villageView: StateFlow<ResourceState<VillageViewResponse>> = repo.villageView.state

    private val _action = MutableStateFlow(ActionState())

    /** Az épp megnyitott riport. */
    private val _openReport = MutableStateFlow<Report?>(null)
    private val _detail = MutableStateFlow(DetailState(loading = false))

    /** Jelszóval törli a fiókot, majd kijelentkeztet. */
    fun fiokotTorol(password: String) = work.launch {
        // Ignores a second delete request while one is in flight, so the password is never sent
        // twice.
        if (_action.value.busy) return@launch
        _action.value = ActionState(busy = true)
        try {
            api.deleteAccount(password)
        } catch (e: ApiFailure) {
            // If deletion fails, the user stays signed in and busy is cleared, so it can be
            // retried.
            _action.value = ActionState(message = LoginViewModel.describe(e), isError = true)
            return@launch
        }
        // Sign-out runs only after a successful deletion.
        try {
            repo.signOut()
        } catch (ignored: ApiFailure) {
            // a kijelentkezés hibája ellenére a törlés sikeres volt
        }
        // The success message is set even when sign-out failed.
        _action.value = ActionState(message = uz(R.string.a_fiokod_torlodott))
    }

    fun revokeDevice(id: String) = perform(uz(R.string.az_eszkoz_kileptetve), { repo.devices.load(force = true) }) { api.revokeDevice(id) }

    fun finishFirstBuild() = perform(
        uz(R.string.az_epitkezes_kesz),
        {
            repo.buildings.load(force = true)
            repo.refresh(force = true)
            repo.villageView.load(force = true)
        },
    ) { api.finishFirstBuild() }

    /** Megnyitja a riportot; ha még olvasatlan, olvasottnak jelöli és frissíti a listát. */
    fun showReport(id: Long) = work.launch {
        // The loading state replaces any earlier error before the fetch.
        _detail.value = DetailState(loading = true)
        try {
            val report = api.report(id)
            _openReport.value = report
            _detail.value = DetailState()
            // Already-read reports skip the mark call and both reloads.
            if (report.read) return@launch
            // a megjelölés hibája nem akadályozza a frissítést
            runCatching {
                api.markReportRead(id)
            }
            // Reloaded with force so the list shows the new read state.
            repo.reports.load(force = true)
            repo.refresh(force = true)
        } catch (e: ApiFailure) {
            _detail.value = DetailState(error = LoginViewModel.describe(e))
        }
    }

    fun closeReport() {
        _openReport.value = null
        // Clears loading and error along with the open report.
        _detail.value = DetailState()
    }
}
