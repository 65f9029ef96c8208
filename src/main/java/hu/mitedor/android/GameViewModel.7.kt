package hu.mitedor.android

import android.app.Application
import androidx.lifecycle.ViewModel
import hu.mitedor.core.model.DailyResponse
import hu.mitedor.core.model.FlagsResponse
import hu.mitedor.core.model.MarketResponse
import hu.mitedor.core.model.PremiumResponse
import hu.mitedor.core.net.MitedorApi
import hu.mitedor.core.repo.GameRepository
import hu.mitedor.core.repo.ResourceState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

/**
 * Each action goes through perform with a success message and a reload block. The reload always
 * forces the affected resource (daily, premium, flags or market) and then refresh(force = true),
 * so both the screen's data and the game state are refetched after the call.
 */
class GameViewModel(app: Application) : ViewModel() {

    /**
     * The token store is built from the Application rather than an Activity, so the repository can
     * outlive screen recreation. Its callback routes a lost session to sessionLost().
     */
    internal val repo =
        GameRepository(MitedorApi(TokenStore(app) { sessionLost() }))

    /**
     * These expose the repository's own state flows, so forced reloads show up here without
     * copying.
     */
    val flags: StateFlow<ResourceState<FlagsResponse>> = repo.flags.state
    val market: StateFlow<ResourceState<MarketResponse>> = repo.market.state
    val daily: StateFlow<ResourceState<DailyResponse>> = repo.daily.state
    val premium: StateFlow<ResourceState<PremiumResponse>> = repo.premium.state

    /** Heti láda begyűjtése. */
    fun claimWeekly(): Job = perform(
        success = uz(R.string.heti_lada_atveve),
        reload = {
            repo.daily.load(force = true)
            repo.refresh(force = true)
        },
    ) { api.claimWeekly() }

    /** Prémium pontcsomag vásárlása. */
    fun buyPoints(packageId: String, cimke: String): Job = perform(
        success = uz(R.string.siker_jovairva, cimke),
        reload = {
            repo.premium.load(force = true)
            repo.refresh(force = true)
        },
    ) { api.buyPoints(packageId) }

    /** Napi jutalom begyűjtése; utána a napi adatokat és a játékállást is frissítjük. */
    fun claimDaily(): Job = perform(
        success = uz(R.string.a_napi_jutalom_a_raktarban),
        reload = {
            repo.daily.load(force = true)
            repo.refresh(force = true)
        },
    ) { api.claimDaily() }

    /** Zászló felhúzása; utána a zászlókat és a játékállást is frissítjük. */
    fun equipFlag(key: String, name: String): Job = perform(
        success = uz(R.string.siker_felhuzva, name),
        reload = {
            repo.flags.load(force = true)
            repo.refresh(force = true)
        },
    ) { api.equipFlag(key) }

    /** Zászló levétele. */
    fun removeFlag(): Job = perform(
        success = uz(R.string.a_zaszlo_leveve),
        reload = {
            repo.flags.load(force = true)
            repo.refresh(force = true)
        },
    ) { api.removeFlag() }

    /**
     * Kereskedés: ajánlat elfogadása; utána a piacot és a játékállást
     * is frissítjük.
     */
    fun acceptOffer(id: Long): Job = perform(
        success = uz(R.string.az_ajanlat_elfogadva),
        reload = {
            repo.market.load(force = true)
            repo.refresh(force = true)
        },
    ) { api.acceptOffer(id) }
}
