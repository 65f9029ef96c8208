package hu.mitedor.android

import androidx.lifecycle.ViewModel
import hu.mitedor.core.model.AbuseFormResponse
import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.repo.GameRepository
import hu.mitedor.core.repo.ResourceState
import hu.mitedor.core.repo.TribeOrNone
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GameViewModel : ViewModel() {
    internal val repo: GameRepository
    private val scope: CoroutineScope
    val tribe: StateFlow<ResourceState<TribeOrNone>>

    /** Bejelentőűrlap. */
    private val _bejelentoUrlap = MutableStateFlow<AbuseFormResponse?>(null)
    /**
     * Read-only view, written only from inside this class.
     */
    val bejelentoUrlap: StateFlow<AbuseFormResponse?> = _bejelentoUrlap.asStateFlow()

    /** Szerver gyökér-címe. */
    val szerverCim: String get() = api.getServerRoot()

    // ---- Törzs szintű akciók ----

    /** Háborút üzenni egy másik törzsnek. */
    fun hadatUzen(tribeId: Long, nev: String) =
        perform(uz(R.string.siker_haduzenet, nev), { haborukUjra(); repo.tribe.load(true) }) {
            // The follow-up here forces a tribe reload besides the war list, as beketElfogad does.
            // beketAjanl refreshes only the wars.
            api.declareWar(tribeId)
        }

    /** Békejavaslatot tenni egy háborúban. */
    fun beketAjanl(warId: Long) =
        perform(uz(R.string.bekeajanlat_elkuldve), { haborukUjra() }) {
            api.offerPeace(warId)
        }

    /** A szemben álló békejavaslatát elfogadni. */
    fun beketElfogad(warId: Long) =
        perform(uz(R.string.a_haboru_lezarult), { haborukUjra(); repo.tribe.load(true) }) {
            api.acceptPeace(warId)
        }

    // ---- Bejelentés ----

    /** A bejelentőűrlap betöltése. */
    fun bejelentoUrlapotBetolt(): Job =
        work.launch {
            // Only ApiFailure is caught. On such a failure bejelentoUrlap keeps its previous
            // value, which is null until a load succeeds. Any other exception still propagates.
            try { _bejelentoUrlap.value = api.abuseForm() } catch (_: ApiFailure) { /* az űrlap hiánya nem blokkol */ }
        }

    /** Bejelentés egy üzenet ellen. */
    fun uzenetetBejelent(feladó: String, uzenetId: Long, reason: String): Job =
        perform(uz(R.string.a_bejelentest_a_jatekmester_megnezi)) {
            // The target kind is fixed to "message" and the message id is sent as the extra
            // argument, unlike bejelent, which sends no id.
            api.reportAbuse(feladó, "message", reason, uzenetId)
        }

    /** Bejelentés egy `kind` fajtájú célpont ellen, `reason` okkal. */
    fun bejelent(target: String, kind: String, reason: String) =
        perform(
            uz(R.string.a_bejelentest_a_jatekmester_megnezi),
            { try { _bejelentoUrlap.value = api.abuseForm() } catch (_: ApiFailure) { } },
        ) { api.reportAbuse(target, kind, reason) }
}
