package hu.mitedor.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import hu.mitedor.core.model.AbuseFormResponse
import hu.mitedor.core.model.AcademyResponse
import hu.mitedor.core.model.AchievementsResponse
import hu.mitedor.core.model.AwardsRankingResponse
import hu.mitedor.core.model.BuildingsResponse
import hu.mitedor.core.model.CommandsResponse
import hu.mitedor.core.model.CosmeticsResponse
import hu.mitedor.core.model.DailyResponse
import hu.mitedor.core.model.EventsResponse
import hu.mitedor.core.model.ExchangeResponse
import hu.mitedor.core.model.FarmResponse
import hu.mitedor.core.model.FlagsResponse
import hu.mitedor.core.model.GroupsResponse
import hu.mitedor.core.model.InventoryResponse
import hu.mitedor.core.model.InviteResponse
import hu.mitedor.core.model.KillRankingResponse
import hu.mitedor.core.model.MailMessage
import hu.mitedor.core.model.MailResponse
import hu.mitedor.core.model.MarketResponse
import hu.mitedor.core.model.MartyrRankingResponse
import hu.mitedor.core.model.MiniMapResponse
import hu.mitedor.core.model.NearbyTribesResponse
import hu.mitedor.core.model.NotificationsResponse
import hu.mitedor.core.model.PlannerPlan
import hu.mitedor.core.model.PlayerRankingResponse
import hu.mitedor.core.model.PremiumResponse
import hu.mitedor.core.model.PromoCard
import hu.mitedor.core.model.QuestsResponse
import hu.mitedor.core.model.QuickButtonsResponse
import hu.mitedor.core.model.RelicsResponse
import hu.mitedor.core.model.Report
import hu.mitedor.core.model.ReportsResponse
import hu.mitedor.core.model.RespawnResponse
import hu.mitedor.core.model.RestartStatusResponse
import hu.mitedor.core.model.ScavengeResponse
import hu.mitedor.core.model.StatsHistoryResponse
import hu.mitedor.core.model.SupportListResponse
import hu.mitedor.core.model.SupportTicket
import hu.mitedor.core.model.TribeRankingResponse
import hu.mitedor.core.model.UnitsResponse
import hu.mitedor.core.model.VacationResponse
import hu.mitedor.core.model.VillageViewResponse
import hu.mitedor.core.model.WarsRankingResponse
import hu.mitedor.core.model.WarsResponse
import hu.mitedor.core.model.WorldRankingResponse
import hu.mitedor.core.model.WorldsResponse
import hu.mitedor.core.net.MitedorApi
import hu.mitedor.core.net.ServerClock
import hu.mitedor.core.repo.DeviceList
import hu.mitedor.core.repo.GameRepository
import hu.mitedor.core.repo.ResourceState
import hu.mitedor.core.repo.SessionState
import hu.mitedor.core.repo.TribeOrNone
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Couples `GameRepository` with the UI: exposes the resource states as `StateFlow`s
 * and manages the screen selection.
 *
 * Background work runs on the injected scope, or on `viewModelScope` when none is
 * given; without an injected scope the background context defaults to
 * `Dispatchers.Default`.
 */
class GameViewModel(
    internal val repo: GameRepository,
    private val scope: CoroutineScope? = null,
    private val hatter: CoroutineContext = if (scope == null) Dispatchers.Default else EmptyCoroutineContext,
) : ViewModel() {

    /** Az injektalt scope, kulonben a `viewModelScope`. */
    private val work: CoroutineScope
        get() = scope ?: viewModelScope

    /**
     * These are the repository's own flow instances, not copies. Every update comes from the
     * repository, and the view model adds no state of its own here.
     */
    val session: StateFlow<SessionState> = repo.state
    val buildings: StateFlow<ResourceState<BuildingsResponse>> = repo.buildings.state
    val units: StateFlow<ResourceState<UnitsResponse>> = repo.units.state
    val commands: StateFlow<ResourceState<CommandsResponse>> = repo.commands.state
    val reports: StateFlow<ResourceState<ReportsResponse>> = repo.reports.state
    val mail: StateFlow<ResourceState<MailResponse>> = repo.mail.state
    val notifications: StateFlow<ResourceState<NotificationsResponse>> = repo.notifications.state

    /** Eszkozazonositok listaja. */
    val devices: StateFlow<ResourceState<DeviceList>> = repo.devices.state

    val tribe: StateFlow<ResourceState<TribeOrNone>> = repo.tribe.state

    /** Szomszedos torzsok. */
    val nearbyTribes: StateFlow<ResourceState<NearbyTribesResponse>> = repo.nearbyTribes.state

    val ranking: StateFlow<ResourceState<PlayerRankingResponse>> = repo.ranking.state
    val tribeRanking: StateFlow<ResourceState<TribeRankingResponse>> = repo.tribeRanking.state

    /** Vilag szerinti torzsrangsor. */
    val worldRanking: StateFlow<ResourceState<WorldRankingResponse>> = repo.worldRanking.state

    /** Dicsosegi ranglista. */
    val awardsRanking: StateFlow<ResourceState<AwardsRankingResponse>> = repo.awardsRanking.state

    /** Mart ranglista. */
    val martyrRanking: StateFlow<ResourceState<MartyrRankingResponse>> = repo.martyrRanking.state

    /** Orgyilkos ranglista. */
    val killRanking: StateFlow<ResourceState<KillRankingResponse>> = repo.killRanking.state

    /** Hadi ranglista. */
    val warsRanking: StateFlow<ResourceState<WarsRankingResponse>> = repo.warsRanking.state

    val quests: StateFlow<ResourceState<QuestsResponse>> = repo.quests.state

    val flags: StateFlow<ResourceState<FlagsResponse>> = repo.flags.state

    /** Szabad piac allapota. */
    val market: StateFlow<ResourceState<MarketResponse>> = repo.market.state

    /** Heti es napi kihivasok. */
    val daily: StateFlow<ResourceState<DailyResponse>> = repo.daily.state

    val academy: StateFlow<ResourceState<AcademyResponse>> = repo.academy.state

    /** Premium allapot. */
    val premium: StateFlow<ResourceState<PremiumResponse>> = repo.premium.state

    val villageView: StateFlow<ResourceState<VillageViewResponse>> = repo.villageView.state
    val worlds: StateFlow<ResourceState<WorldsResponse>> = repo.worlds.state
    val respawn: StateFlow<ResourceState<RespawnResponse>> = repo.respawn.state
    val scavenge: StateFlow<ResourceState<ScavengeResponse>> = repo.scavenge.state
    val groups: StateFlow<ResourceState<GroupsResponse>> = repo.groups.state
    val farm: StateFlow<ResourceState<FarmResponse>> = repo.farm.state
    val events: StateFlow<ResourceState<EventsResponse>> = repo.events.state

    /**
     * Held only in the view model and starts from a default `SimulationState()`, not from the
     * repository.
     */
    private val _simulation = MutableStateFlow(SimulationState())
    val simulation: StateFlow<SimulationState> = _simulation.asStateFlow()

    /** A szerver oraja. */
    val clock: ServerClock
        get() = repo.clock

    /**
     * The repository's `actions` is exposed under the name `api`. The getter reads it on every
     * access instead of caching it.
     */
    internal val api: MitedorApi
        get() = repo.actions

    /** Az aktiv kepernyo. */
    private val _screen = MutableStateFlow(Screen.OVERVIEW)
    /**
     * The app opens on the overview screen.
     */
    val screen: StateFlow<Screen> = _screen.asStateFlow()

    /** Terkep-allapot. */
    private val _map = MutableStateFlow(MapView())
    val map: StateFlow<MapView> = _map.asStateFlow()

    /**
     * Starts with an empty response instead of `null`, so readers never have to handle a missing
     * value.
     */
    private val _miniMap = MutableStateFlow(MiniMapResponse())
    val miniMap: StateFlow<MiniMapResponse> = _miniMap.asStateFlow()

    /**
     * Kotlin runs property initializers from top to bottom, so these backing flows must stay above
     * their read-only views further down. Moving one below its view would leave the view reading
     * an uninitialized field during construction.
     */
    private val _action = MutableStateFlow(ActionState())
    private val _bejelentoUrlap = MutableStateFlow<AbuseFormResponse?>(null)
    private val _haboruk = MutableStateFlow<WarsResponse?>(null)
    private val _keszlet = MutableStateFlow<InventoryResponse?>(null)
    private val _megosztasUrl = MutableStateFlow<String?>(null)
    private val _szabadsag = MutableStateFlow<VacationResponse?>(null)
    /**
     * Internal rather than private, so code in the same module can write the plan directly while
     * the public `terv` stays read-only.
     */
    internal val _terv = MutableStateFlow<PlannerPlan?>(null)
    private val _celUtidok = MutableStateFlow<CelUtidok?>(null)
    private val _profilFul = MutableStateFlow(ProfilFul.ATTEKINTES)
    private val _ujrakezdes = MutableStateFlow<RestartStatusResponse?>(null)
    private val _ugyek = MutableStateFlow<SupportListResponse?>(null)
    private val _ugy = MutableStateFlow<SupportTicket?>(null)
    private val _meghivo = MutableStateFlow<InviteResponse?>(null)
    val action: StateFlow<ActionState> = _action.asStateFlow()

    /**
     * Starts as `null`, with no report set.
     */
    private val _openReport = MutableStateFlow<Report?>(null)
    val openReport: StateFlow<Report?> = _openReport.asStateFlow()

    /**
     * Starts as `null`, with no message set.
     */
    private val _openMail = MutableStateFlow<MailMessage?>(null)
    val openMail: StateFlow<MailMessage?> = _openMail.asStateFlow()

    /**
     * Starts from a default `DetailState()`.
     */
    private val _detail = MutableStateFlow(DetailState())
    val detail: StateFlow<DetailState> = _detail.asStateFlow()

    /**
     * Starts from a default `VillageInfoState()`.
     */
    private val _villageInfo = MutableStateFlow(VillageInfoState())
    val villageInfo: StateFlow<VillageInfoState> = _villageInfo.asStateFlow()

    /**
     * Seeded once from the repository when the view model is built. After that it changes only
     * when written here.
     */
    private val _reportsFolder = MutableStateFlow(repo.reportsFolder)
    val reportsFolder: StateFlow<String> = _reportsFolder.asStateFlow()

    /**
     * Seeded once from the repository at construction, like `_reportsFolder`.
     */
    private val _mailFolder = MutableStateFlow(repo.mailFolder)
    val mailFolder: StateFlow<String> = _mailFolder.asStateFlow()

    /** Ranglista-mod; alapertelmezes a jatekos-ranglista. */
    internal val _rankingMode = MutableStateFlow("player")
    val rankingMode: StateFlow<String> = _rankingMode.asStateFlow()

    /** Az epitesi kepernyon kiemelendo epulet kulcsa. */
    private val _focusBuilding = MutableStateFlow<String?>(null)
    val focusBuilding: StateFlow<String?> = _focusBuilding.asStateFlow()

    /** Kiemeli az epuletet es az epitesi kepernyore valt. */
    fun showBuilding(key: String): Job {
        // The key is set before the screen switch, so the buildings screen already finds it when
        // it appears. The returned `Job` is the one from `show`.
        _focusBuilding.value = key
        return show(Screen.BUILDINGS)
    }

    /** Torli a kiemelest, miutan a kepernyo felhasznalta. */
    fun consumeBuildingFocus() {
        // A `StateFlow` keeps its last value, so without this reset a later visit to the buildings
        // screen would highlight the same building again.
        _focusBuilding.value = null
    }

    /** Promocios kartyak. */
    private val _promos = MutableStateFlow<List<PromoCard>>(emptyList())
    /**
     * Starts as an empty list, not `null`, so an empty list also covers the "nothing loaded" case.
     */
    val promos: StateFlow<List<PromoCard>> = _promos.asStateFlow()

    /**
     * Starts as `false`.
     */
    private val _utmutato = MutableStateFlow(false)
    val utmutato: StateFlow<Boolean> = _utmutato.asStateFlow()

    private val _kozmetikumok = MutableStateFlow<CosmeticsResponse?>(null)
    val kozmetikumok: StateFlow<CosmeticsResponse?> = _kozmetikumok.asStateFlow()

    private val _tozsde = MutableStateFlow<ExchangeResponse?>(null)
    val tozsde: StateFlow<ExchangeResponse?> = _tozsde.asStateFlow()

    /**
     * Each of these starts as `null` and stays `null` until its backing flow is written.
     */
    val haboruk: StateFlow<WarsResponse?> = _haboruk.asStateFlow()
    val keszlet: StateFlow<InventoryResponse?> = _keszlet.asStateFlow()
    val megosztasUrl: StateFlow<String?> = _megosztasUrl.asStateFlow()
    val szabadsag: StateFlow<VacationResponse?> = _szabadsag.asStateFlow()
    val terv: StateFlow<PlannerPlan?> = _terv.asStateFlow()
    val celUtidok: StateFlow<CelUtidok?> = _celUtidok.asStateFlow()
    /**
     * Unlike the nullable flows around it, this one comes straight from the repository and follows
     * its `ResourceState`.
     */
    val achievements: StateFlow<ResourceState<AchievementsResponse>> = repo.achievements.state
    val profilFul: StateFlow<ProfilFul> = _profilFul.asStateFlow()
    val ujrakezdes: StateFlow<RestartStatusResponse?> = _ujrakezdes.asStateFlow()
    val ugyek: StateFlow<SupportListResponse?> = _ugyek.asStateFlow()
    val ugy: StateFlow<SupportTicket?> = _ugy.asStateFlow()
    val meghivo: StateFlow<InviteResponse?> = _meghivo.asStateFlow()

    private val _pontTortenet = MutableStateFlow<StatsHistoryResponse?>(null)
    val pontTortenet: StateFlow<StatsHistoryResponse?> = _pontTortenet.asStateFlow()

    private val _gyorsgombok = MutableStateFlow<QuickButtonsResponse?>(null)
    val gyorsgombok: StateFlow<QuickButtonsResponse?> = _gyorsgombok.asStateFlow()

    private val _relikviak = MutableStateFlow<RelicsResponse?>(null)
    val relikviak: StateFlow<RelicsResponse?> = _relikviak.asStateFlow()

    val bejelentoUrlap: StateFlow<AbuseFormResponse?> = _bejelentoUrlap.asStateFlow()

}
