package hu.mitedor.android

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import hu.mitedor.core.model.CommandsResponse
import hu.mitedor.core.model.MailResponse
import hu.mitedor.core.model.MapVillage
import hu.mitedor.core.model.QuestsResponse
import hu.mitedor.core.model.UnitsResponse
import hu.mitedor.core.repo.GameRepository
import hu.mitedor.core.repo.ResourceState
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow

// Game actions sent to the server (training, research, village selection, army dispatch,
// mail and quest claims); each goes through perform() and is followed by its reload step.
class GameViewModel(app: Application) : ViewModel() {
    /**
     * Each GameViewModel builds its own repository over a SessionStore made from the Application.
     */
    private val repo = GameRepository(session = SessionStore(app))

    /**
     * Every flow here is bound to viewModelScope, so collection stops when the ViewModel is
     * cleared.
     */
    val units: StateFlow<ResourceState<UnitsResponse>> =
        viewModelScope.watchUnits()

    /**
     * The reloads in sendArmy, sendMail and claimQuest force-load getCommands(), getMail() and
     * getQuests(), so these flows pick up the server's changes after each action.
     */
    val commands: StateFlow<ResourceState<CommandsResponse>> =
        repo.getCommands().state.withStaleDataHandler(viewModelScope)

    val mail: StateFlow<ResourceState<MailResponse>> =
        repo.getMail().state.withStaleDataHandler(viewModelScope)

    val quests: StateFlow<ResourceState<QuestsResponse>> =
        repo.getQuests().state.withStaleDataHandler(viewModelScope)

    /** Egység kiképzés egy épületben: egység → darabszám. */
    fun train(building: String, units: Map<String, Int>): Job = perform(
        success = uz(R.string.a_kikepzes_sorba_allt),
        reload = { repo.getUnits().load(force = true); repo.refresh(force = true) },
    ) { getApi().train(building, units) }

    /** Kutatás egység-típus kulcs alapján. */
    fun research(unit: String, name: String): Job = perform(
        success = uz(R.string.siker_kutatas_indult, name),
        reload = { repo.getUnits().load(force = true) },
    ) { getApi().research(unit) }

    /** Aktív falu váltása. */
    fun selectVillage(id: Long): Job = perform(
        success = uz(R.string.falu_kivalasztva),
        reload = {
            repo.faluValtasUtan()
            coroutineScope { selectVillageInScope(this) }
        },
    ) { getApi().selectVillage(id) }

    /** Sereg vagy támogatás küldése egy falura. */
    fun sendArmy(
        target: MapVillage,
        units: Map<String, Int>,
        type: String,
    ): Job = perform(
        success = if (type == "support") uz(R.string.a_tamogatas_elindult)
        else uz(R.string.a_sereg_elindult),
        reload = {
            repo.refresh(force = true)
            repo.getCommands().load(force = true)
        },
    ) {
        // The type string goes to the server unchanged. Only "support" selects the support
        // message, and any other value shows the army message.
        getApi().sendArmy(
            units, type, target.kind, target.id,
            x = target.x, y = target.y
        )
    }

    /** Üzenet küldése. */
    fun sendMail(to: String, subject: String, body: String): Job = perform(
        success = uz(R.string.az_uzenet_elment),
        reload = { repo.getMail().load(force = true) },
    ) { getApi().sendMail(to, subject, body) }

    /** Küldetés-jutalom átvétele. */
    fun claimQuest(id: String, title: String): Job = perform(
        success = uz(R.string.siker_jutalom_raktarban, title),
        reload = {
            repo.getQuests().load(force = true)
            repo.refresh(force = true)
        },
    ) { getApi().claimQuest(id) }
}
