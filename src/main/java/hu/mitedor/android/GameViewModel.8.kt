package hu.mitedor.android

import androidx.lifecycle.ViewModel
import hu.mitedor.core.model.AcademyResponse
import hu.mitedor.core.model.CosmeticsResponse
import hu.mitedor.core.model.MarketResponse
import hu.mitedor.core.model.UnitsResponse
import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.repo.GameRepository
import hu.mitedor.core.repo.ResourceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class GameViewModel(internal val repo: GameRepository) : ViewModel() {
    /**
     * Flows below load on the IO dispatcher, and the shared Job lets all of them be cancelled
     * together through one parent.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    val units: StateFlow<ResourceState<UnitsResponse>> = repo.units.load(scope)
    val market: StateFlow<ResourceState<MarketResponse>> = repo.market.load(scope)
    val academy: StateFlow<ResourceState<AcademyResponse>> = repo.academy.load(scope)

    /**
     * Starts from an empty CosmeticsResponse, so collectors have a value before the first load
     * finishes.
     */
    private val _kozmetikumok = MutableStateFlow(CosmeticsResponse())
    val kozmetikumok: StateFlow<CosmeticsResponse> = _kozmetikumok
    // A failed request leaves the previously loaded cosmetics in place.
    internal fun kozmetikumokBetolt() = work.launch { try { _kozmetikumok.value = repo.actions.cosmetics() } catch (_: ApiFailure) { } }

    /**
     * Offer and transfer actions reload the market before the general refresh.
     */
    fun createOffer(giveType: String, give: Int, wantType: String, want: Int) =
        perform(uz(R.string.az_ajanlat_kiirva), reload = { repo.market.load(true); repo.refresh(true) }) {
            api.createOffer(giveType, give, wantType, want)
        }

    fun cancelOffer(id: Long) =
        perform(uz(R.string.az_ajanlat_visszavonva), reload = { repo.market.load(true); repo.refresh(true) }) { api.cancelOffer(id) }

    fun sendResources(to: String, wood: Int, stone: Int, iron: Int) =
        perform(uz(R.string.a_szekerek_elindultak), reload = { repo.market.load(true); repo.refresh(true) }) { api.sendResources(to, wood, stone, iron) }

    fun mintCoin() = perform(uz(R.string.az_aranyerme_elkeszult), reload = { repo.academy.load(true); repo.refresh(true) }) { api.mintCoin() }

    /**
     * Recruiting touches both the academy and the units lists, so both reload before the general
     * refresh.
     */
    fun recruitNoble() =
        perform(uz(R.string.a_nemes_kikepzese_elindult), reload = { repo.academy.load(true); repo.units.load(true); repo.refresh(true) }) { api.recruitNoble() }
}
