package hu.mitedor.android

import androidx.lifecycle.ViewModel
import hu.mitedor.core.model.PromoCard
import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.repo.GameRepository
import kotlin.math.abs
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GameViewModel(
    private val repo: GameRepository,
) : ViewModel() {

    private val _promos = MutableStateFlow<List<PromoCard>>(emptyList())
    /** A promókártyák listája. */
    val promos: StateFlow<List<PromoCard>> = _promos.asStateFlow()

    private val _utmutato = MutableStateFlow(false)
    /** Fut-e éppen az útmutató. */
    val utmutato: StateFlow<Boolean> = _utmutato.asStateFlow()

    /** Betölti a promókat; hiba esetén a korábbi lista marad. */
    fun loadPromos(): Job = work.launch {
        try {
            _promos.value = repo.actions.promos().items
        } catch (_: ApiFailure) {
        }
    }

    fun consumeMessage() {
        _action.value = _action.value.copy(message = null, isError = false)
    }

    fun show(target: Screen): Job {
        // The screen is switched before loading, so refreshCurrent reloads the new screen.
        _screen.value = target
        return load(target, false)
    }

    /** Elindítja az útmutatót az áttekintő képernyőről. */
    fun utmutatoIndit() {
        show(Screen.OVERVIEW)
        _utmutato.value = true
    }

    fun utmutatoVege() {
        _utmutato.value = false
    }

    fun refreshCurrent(): Job = load(_screen.value, forceRefresh = true)

    private fun load(screen: Screen, forceRefresh: Boolean): Job = work.launch {
        when (screen) {
            Screen.OVERVIEW -> repo.refresh(force = forceRefresh)
            Screen.COMMANDS -> repo.commands.load(force = forceRefresh)
            Screen.USERS -> repo.villageView.load(force = forceRefresh)
            Screen.MAP -> loadMapAroundHome(force = forceRefresh)
            else -> {} // a többi képernyőt egyelőre nem refreshelünk képernyőnként
        }
    }

    /** Indulás: áttekintés frissítése + faluadat. */
    fun start(): Job = work.launch {
        // The overview refresh finishes before village data is loaded.
        repo.refresh(force = false)
        repo.villageView.load(force = false)
    }

    /**
     * Térkép megnyitásakor a korábbi középpont, ennek hiányában a saját falunk (vagy 500,500)
     * körül tölt be.
     */
    private suspend fun loadMapAroundHome(force: Boolean) {
        val current = _map.value
        // An already loaded slice is kept unless a refresh is forced.
        if (current.slice != null && !force) return
        val home = repo.state.value.overview?.value?.village
        // A center coordinate of 0 counts as unset, so a real center at x = 0 falls back to the
        // home village, or 500 when there is none.
        val cx = if (current.centerX != 0) current.centerX else home?.x ?: 500
        val cy = if (current.centerY != 0) current.centerY else home?.y ?: 500
        fetchMap(cx, cy, current.radius)
    }

    /** A nagytérkép mozgatása, a koordináták 0..999 közé szorítva. */
    fun panMap(dx: Int, dy: Int): Job {
        val current = _map.value
        return fetchMapAsync(
            (current.centerX + dx).coerceIn(0, 999),
            (current.centerY + dy).coerceIn(0, 999),
            current.radius,
        )
    }

    fun centerMap(x: Int, y: Int): Job = fetchMapAsync(x.coerceIn(0, 999), y.coerceIn(0, 999), _map.value.radius)

    fun seregmozgasFrissites(): Job = work.launch { repo.commands.load(force = true) }

    fun centerMapOnHome(): Job? {
        // Without a home village nothing is launched and the caller gets null.
        val home = repo.state.value.overview?.value?.village
            ?: return null
        return fetchMapAsync(home.x, home.y, _map.value.radius)
    }

    private fun fetchMapAsync(x: Int, y: Int, radius: Int): Job = work.launch {
        fetchMap(x, y, radius)
    }

    /** Csak akkor kér új minitérképet, ha az üres, vagy a középpont a sugár felénél messzebbre került. */
    private suspend fun refreshMiniMapIfNeeded(x: Int, y: Int) {
        val current = _miniMap.value
        // Integer halving: with radius 20 a move of more than 10 on either axis triggers a fetch,
        // and an empty list always does.
        val needed = current.points.isEmpty() ||
            abs(x - current.center.x) > current.radius / 2 ||
            abs(y - current.center.y) > current.radius / 2
        if (!needed) return
        // Only ApiFailure is swallowed and keeps the previous minimap; other exceptions propagate.
        try {
            _miniMap.value = repo.actions.miniMap(x, y)
        } catch (_: ApiFailure) {
        }
    }
}
