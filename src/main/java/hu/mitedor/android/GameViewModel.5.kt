package hu.mitedor.android

import androidx.lifecycle.ViewModel
import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.repo.GameRepository
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class GameViewModel(kontener: Kontener) : ViewModel() {
    internal val repo: GameRepository = kontener.repo
    private val scope = kontener.scope()
    private val hatter: CoroutineContext = Dispatchers.IO
    // ── Térkép ─────────────────────────────────────────────────────────────
    private val _map = MutableStateFlow(MapView())
    private val _action = MutableStateFlow(ActionState())

    /** A térkép egy szeletének betöltése (x, y) körül; a terepet a tárba írja. */
    private suspend fun fetchMap(x: Int, y: Int, radius: Int) {
        _map.value = _map.value.copy(kozep = x, kozep2 = y,
            betolt = true, hiba = null)
        try {
            val radiusY = _map.value.radiusY
            val resp = withContext(hatter) { repo.mapSlice(x, y, radius, radiusY) }
            // The current terrain store is reused, so cells from earlier slices stay alongside the
            // new ones.
            val terep = _map.value.terep
            val originX = resp.center.x - resp.rx
            val originY = resp.center.y - resp.ry
            val dim = resp.rx * 2 + 1
            // Terrain is row-major, rows rx*2+1 wide, starting at center minus radius. With center
            // (10, 5), rx = ry = 2: dim = 5, origin (8, 3), so index 7 goes to (10, 4).
            resp.terrain.forEachIndexed { i, ch ->
                terep.beir(originX + i % dim, originY + i / dim, ch)
            }
            _map.value = MapView(resp = resp,
                kozep = x, kozep2 = y, sugar = radius, radiusY = radiusY,
                terep = terep)
            // A kistérkép frissítése, ha szükséges.
            refreshMiniMapIfNeeded(x, y)
        } catch (e: ApiFailure) {
            // Keeps the previous slice and only sets the error.
            _map.value = _map.value.copy(betolt = false, hiba = LoginViewModel.describe(e))
        }
    }

    // ── Akció-hívások ──────────────────────────────────────────────────────

    /** Üzenetet adó akció: busy → body → frissítés → a megadott üzenet;
     *  hibánál a hiba leírása. */
    private fun perform(success: Uzenet, reload: suspend () -> Unit = {}, body: suspend () -> Unit): Job =
        performValasszal(reload) { body(); success }

    /** Általános akció, a sikeres üzenetet a body adja vissza. */
    private fun performValasszal(reload: suspend () -> Unit = {}, body: suspend () -> Uzenet): Job =
        getWork().launch {
            // A call made while another action is busy is dropped without any message.
            if (_action.value.busy) return@launch
            _action.value = ActionState(busy = true)
            try {
                val uzenet = body()
                // Reload runs only after body succeeds; an ApiFailure from it is still reported as
                // an error.
                reload()
                _action.value = ActionState(uzenet = uzenet)
            } catch (e: ApiFailure) {
                _action.value = ActionState(uzenet = LoginViewModel.describe(e), error = true)
            }
        }

    fun build(key: String, name: String) = perform(uz(R.string.siker_epites_sorban, name),
        reload = { repo.buildings.load(force = true); repo.refresh(force = true); repo.villageView.load(force = true) }
    ) { api.build(key) }

}
