package hu.mitedor.android

import androidx.lifecycle.ViewModel
import hu.mitedor.core.model.AwardsRankingResponse
import hu.mitedor.core.model.KillRankingResponse
import hu.mitedor.core.model.MailMessage
import hu.mitedor.core.model.MailResponse
import hu.mitedor.core.model.MartyrRankingResponse
import hu.mitedor.core.model.PlayerRankingResponse
import hu.mitedor.core.model.ReportsResponse
import hu.mitedor.core.model.TribeRankingResponse
import hu.mitedor.core.model.WarsRankingResponse
import hu.mitedor.core.model.WorldRankingResponse
import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.repo.GameRepository
import hu.mitedor.core.repo.ResourceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class GameViewModel : ViewModel() {
    internal val repo: GameRepository = RepositorySingleton.repo

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    val reports: StateFlow<ResourceState<ReportsResponse>> = repo.reports
    val mail: StateFlow<ResourceState<MailResponse>> = repo.mail
    val ranking: StateFlow<ResourceState<PlayerRankingResponse>> = repo.ranking
    val tribeRanking: StateFlow<ResourceState<TribeRankingResponse>> = repo.tribeRanking
    val worldRanking: StateFlow<ResourceState<WorldRankingResponse>> = repo.worldRanking
    val awardsRanking: StateFlow<ResourceState<AwardsRankingResponse>> = repo.awardsRanking
    val martyrRanking: StateFlow<ResourceState<MartyrRankingResponse>> = repo.martyrRanking
    val killRanking: StateFlow<ResourceState<KillRankingResponse>> = repo.killRanking
    val warsRanking: StateFlow<ResourceState<WarsRankingResponse>> = repo.warsRanking

    private val _openMail = MutableStateFlow<MailMessage?>(null)
    private val _detail = MutableStateFlow(DetailState())

    /**
     * The detail state is set to loading first and cleared once the message is stored, so the view
     * shows the message instead of a spinner. Only ApiFailure becomes a shown error.
     */
    fun showMail(id: Long) = work.launch {
        _detail.value = DetailState(loading = true)
        try {
            val msg = api.message(id)
            _openMail.value = msg
            _detail.value = DetailState()
            // Only unread messages are marked. The mail list and the repository are then
            // force-reloaded so the read flag and counts update, even when marking failed.
            if (!msg.read) {
                // a failed mark-as-read does not keep the message from showing
                try { api.markMailRead(id) } catch (_: Throwable) {}
                repo.mail.load(force = true)
                repo.refresh(force = true)
            }
        } catch (e: ApiFailure) {
            _detail.value = DetailState(error = LoginViewModel.describe(e))
        }
    }

    /**
     * Both flows are reset so the next open starts without a stale message, error or loading flag.
     */
    fun closeMail() { _openMail.value = null; _detail.value = DetailState() }

    private val _reportsFolder = MutableStateFlow("all")
    fun showReportsFolder(folder: String): Job {
        _reportsFolder.value = folder
        // The repository gets the folder before the forced load, so that load fetches the new
        // folder. The returned Job lets the caller await or cancel it.
        repo.setReportsFolder(folder)
        return work.launch { repo.reports.load(force = true) }
    }

    private val _mailFolder = MutableStateFlow("inbox")
    fun showMailFolder(folder: String): Job {
        _mailFolder.value = folder
        repo.setMailFolder(folder)
        return work.launch { repo.mail.load(force = true) }
    }

    internal val _rankingMode = MutableStateFlow("dominance")

    fun showRankingMode(mode: String): Job {
        _rankingMode.value = mode
        // This load is not forced, so a ranking already loaded for this mode may be reused.
        return work.launch { loadRanking(mode, false) }
    }

    // unknown modes fall back to the player ranking
    internal suspend fun loadRanking(mode: String, force: Boolean = false) {
        when (mode) {
            "tribe" -> repo.tribeRanking.load(force)
            "dominance" -> repo.worldRanking.load(force)
            "awards" -> repo.awardsRanking.load(force)
            "martyrs" -> repo.martyrRanking.load(force)
            "kill_player" -> repo.killRanking.load(force)
            "wars" -> repo.warsRanking.load(force)
            else -> repo.ranking.load(force)
        }
    }
}
