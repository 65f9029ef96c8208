package hu.mitedor.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import hu.mitedor.core.model.CosmeticsResponse
import hu.mitedor.core.model.ExchangeResponse
import hu.mitedor.core.model.InventoryResponse
import hu.mitedor.core.model.PremiumResponse
import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.repo.GameRepository
import hu.mitedor.core.repo.ResourceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class GameViewModel(
    internal val repo: GameRepository,
) : ViewModel() {

    private val scope: CoroutineScope = viewModelScope

    val premium: StateFlow<ResourceState<PremiumResponse>> = repo.premium.state

    private val _map = MutableStateFlow(MapView())

    private val _keszlet = MutableStateFlow<InventoryResponse?>(null)

    private val _kozmetikumok = MutableStateFlow<CosmeticsResponse?>(null)

    private val _tozsde = MutableStateFlow<ExchangeResponse?>(null)
    val tozsde: StateFlow<ExchangeResponse?> = _tozsde

    /** Betölti a tőzsde állását; hálózati hibánál a korábbi érték marad. */
    internal fun tozsdeBetolt(): Job = work.launch {
        try {
            _tozsde.value = repo.actions.exchange()
        } catch (failure: ApiFailure) {
            // A hibát szándékosan elnyeljük.
        }
    }

    fun tozsdeCsere(points: Int): Job = performValasszal(
        {
            repo.premium.load(true)
            repo.refresh(true)
        },
    ) {
        val response = api.exchangePoints(points)
        // The exchange response replaces the same state that tozsdeBetolt fills, so observers of
        // tozsde see the state after the exchange.
        _tozsde.value = response
        // A blank or empty notice from the server falls back to the generic done message, so the
        // user still gets a confirmation.
        response.notice.takeUnless { it.isBlank() }?.let { Uzenet(it) } ?: uz(R.string.kesz)
    }

    fun kozmetikumMuvelet(action: String, key: String, kind: String, siker: Uzenet): Job = perform(
        siker,
        {
            repo.refresh(true)
            // A térkép-tár ürítése után a már betöltött nézetet ugyanott töltjük újra.
            repo.terkepTar.urit()
            val view = _map.value
            // With no slice loaded yet there is no view to restore, so no map is fetched.
            if (view.slice != null) {
                fetchMap(view.centerX, view.centerY, view.radius)
            }
        },
    ) {
        _kozmetikumok.value = api.cosmeticAction(action, key, kind)
    }

    fun targyatHasznal(key: String): Job = performValasszal(
        { repo.refresh(true) },
    ) {
        val response = api.useItem(key)
        _keszlet.value = response
        // Same fallback as the exchange: a blank notice becomes the generic done message.
        response.notice.takeUnless { it.isBlank() }?.let { Uzenet(it) } ?: uz(R.string.kesz)
    }

    /**
     * The success message is built when this is called, before the activation request runs, using
     * the caller's display name.
     */
    fun activatePremium(what: String, name: String): Job = perform(
        uz(R.string.siker_aktivalva, name),
        {
            repo.premium.load(true)
            repo.refresh(true)
        },
    ) {
        api.activatePremium(what)
    }
}
