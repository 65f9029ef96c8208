/*
 * Connects a GameRepository to the UI: the repository's resource flows are republished as
 * read-only StateFlows, while the screen choice, map view, mini map, open report or mail, the
 * action status and many side panels live in private MutableStateFlows owned here. Navigation runs
 * show → load, which launches a coroutine on work and calls the repository loaders tied to the
 * chosen Screen. Most user actions go through perform or performValasszal: they refuse to start
 * while _action is busy, call the API, run a reload lambda, then publish an Uzenet or the
 * failure's description in _action. Many side-panel loaders swallow ApiFailure so the earlier
 * value stays visible. The top-level uz and szovege build Uzenet values and resolve them to text
 * through a Context.
 */
package hu.mitedor.android

import android.content.Context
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
import hu.mitedor.core.model.MapVillage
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
import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.net.MitedorApi
import hu.mitedor.core.net.ServerClock
import hu.mitedor.core.repo.DeviceList
import hu.mitedor.core.repo.GameRepository
import hu.mitedor.core.repo.ResourceState
import hu.mitedor.core.repo.SessionState
import hu.mitedor.core.repo.TribeOrNone
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
     * These properties hand out the repository's own flow objects, so they change whenever the
     * repository loaders run, whether that load was started here or elsewhere.
     */
    val session: StateFlow<SessionState> = repo.state
    /**
     * Loaded by the BUILDINGS screen, and force-reloaded after build, cancelBuild,
     * finishFirstBuild, chooseRespawn and gyorsgombFuttat.
     */
    val buildings: StateFlow<ResourceState<BuildingsResponse>> = repo.buildings.state
    val units: StateFlow<ResourceState<UnitsResponse>> = repo.units.state
    /**
     * Loaded by the COMMANDS and MAP screens; seregmozgasFrissites, sendArmy, recallCommand and
     * farmSend force a reload.
     */
    val commands: StateFlow<ResourceState<CommandsResponse>> = repo.commands.state
    val reports: StateFlow<ResourceState<ReportsResponse>> = repo.reports.state
    val mail: StateFlow<ResourceState<MailResponse>> = repo.mail.state
    /**
     * Force-reloaded after a single entry is marked read by ertesitestOlvasottra and after
     * markAllNotificationsRead.
     */
    val notifications: StateFlow<ResourceState<NotificationsResponse>> = repo.notifications.state

    /** Eszkozazonositok listaja. */
    val devices: StateFlow<ResourceState<DeviceList>> = repo.devices.state

    /**
     * After a TRIBE load, load reads present from this flow's value to decide whether nearbyTribes
     * must be loaded too.
     */
    val tribe: StateFlow<ResourceState<TribeOrNone>> = repo.tribe.state

    /** Szomszedos torzsok. */
    val nearbyTribes: StateFlow<ResourceState<NearbyTribesResponse>> = repo.nearbyTribes.state

    /**
     * The fallback target of loadRanking: every mode string it does not list loads this player
     * ranking.
     */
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

    /**
     * Loaded by the QUESTS screen and force-reloaded after claimQuest.
     */
    val quests: StateFlow<ResourceState<QuestsResponse>> = repo.quests.state

    /**
     * Loaded by the FLAGS screen; equipFlag and removeFlag reload it together with the overview.
     */
    val flags: StateFlow<ResourceState<FlagsResponse>> = repo.flags.state

    /** Szabad piac allapota. */
    val market: StateFlow<ResourceState<MarketResponse>> = repo.market.state

    /** Heti es napi kihivasok. */
    val daily: StateFlow<ResourceState<DailyResponse>> = repo.daily.state

    /**
     * Loaded by the ACADEMY screen; mintCoin and recruitNoble reload it afterwards.
     */
    val academy: StateFlow<ResourceState<AcademyResponse>> = repo.academy.state

    /** Premium allapot. */
    val premium: StateFlow<ResourceState<PremiumResponse>> = repo.premium.state

    /**
     * Loaded by start, by the OVERVIEW screen, and after actions that change the village: build,
     * cancelBuild, finishFirstBuild, selectWorld, chooseRespawn and renameVillage.
     */
    val villageView: StateFlow<ResourceState<VillageViewResponse>> = repo.villageView.state
    /**
     * The WORLDS screen loads this together with respawn, and selectWorld reloads both.
     */
    val worlds: StateFlow<ResourceState<WorldsResponse>> = repo.worlds.state
    val respawn: StateFlow<ResourceState<RespawnResponse>> = repo.respawn.state
    /**
     * Loaded by the SCAVENGE screen; scavengeUnlock and scavengeSend reload it with the overview.
     */
    val scavenge: StateFlow<ResourceState<ScavengeResponse>> = repo.scavenge.state
    val groups: StateFlow<ResourceState<GroupsResponse>> = repo.groups.state
    /**
     * Its load depends on repo.farmRadius, which setFarmRadius writes just before forcing a
     * reload.
     */
    val farm: StateFlow<ResourceState<FarmResponse>> = repo.farm.state
    val events: StateFlow<ResourceState<EventsResponse>> = repo.events.state

    /**
     * simulate uses the running flag as a reentry guard; on success the whole state is replaced by
     * SimulationState(result = res), which drops running and any earlier error.
     */
    private val _simulation = MutableStateFlow(SimulationState())
    val simulation: StateFlow<SimulationState> = _simulation.asStateFlow()

    /** A szerver oraja. */
    val clock: ServerClock
        get() = repo.clock

    /**
     * Same object as repo.actions; some loaders in this class call repo.actions directly and
     * others go through api.
     */
    internal val api: MitedorApi
        get() = repo.actions

    /** Az aktiv kepernyo. */
    private val _screen = MutableStateFlow(Screen.OVERVIEW)
    /**
     * Written only by show, directly or through showBuilding, utmutatoIndit and ujrakezd;
     * refreshCurrent and nyelvetValt read it to reload whatever screen is active.
     */
    val screen: StateFlow<Screen> = _screen.asStateFlow()

    /** Terkep-allapot. */
    private val _map = MutableStateFlow(MapView())
    /**
     * fetchMap replaces it twice per request: first with the new centre and loading = true, then
     * with the finished slice or with an error.
     */
    val map: StateFlow<MapView> = _map.asStateFlow()

    /**
     * Starts as an empty MiniMapResponse(); its empty points list makes refreshMiniMapIfNeeded
     * fetch on the first map load.
     */
    private val _miniMap = MutableStateFlow(MiniMapResponse())
    val miniMap: StateFlow<MiniMapResponse> = _miniMap.asStateFlow()

    /**
     * Shared status of perform, performValasszal and fiokotTorol: busy blocks new actions, message
     * and failed carry the last result until consumeMessage clears them.
     */
    private val _action = MutableStateFlow(ActionState())
    /** Bejelentőűrlap. */
    private val _bejelentoUrlap = MutableStateFlow<AbuseFormResponse?>(null)
    /**
     * Filled by haborukatBetolt and refreshed by haborukUjra after hadatUzen, beketAjanl and
     * beketElfogad.
     */
    private val _haboruk = MutableStateFlow<WarsResponse?>(null)
    /**
     * Written by keszletetBetolt on the INVENTORY screen and by targyatHasznal, which stores the
     * response from useItem.
     */
    private val _keszlet = MutableStateFlow<InventoryResponse?>(null)
    /** A megosztott jelentés címe; null, ha nincs megjelenítendő megosztás. */
    private val _megosztasUrl = MutableStateFlow<String?>(null)
    /**
     * Written by szabadsagotBetolt and szabadsagUjra; a failed request keeps the previous value.
     */
    private val _szabadsag = MutableStateFlow<VacationResponse?>(null)
    /**
     * Unlike its siblings this mutable flow is internal, so other code in the module can write it
     * directly; tervetSzamol fills it through tervetLeker.
     */
    internal val _terv = MutableStateFlow<PlannerPlan?>(null)
    /**
     * Cache for celUtidokatKer, keyed by target x, y and the home coordinates (honnan) at request
     * time.
     */
    private val _celUtidok = MutableStateFlow<CelUtidok?>(null)
    /**
     * The profile tab selection; profilFulra is its only writer and ATTEKINTES is the start value.
     */
    private val _profilFul = MutableStateFlow(ProfilFul.ATTEKINTES)
    /**
     * Refreshed by ujrakezdesUjra on the SETTINGS screen, on request through
     * ujrakezdesAllapotatKer, and after ujrakezd.
     */
    private val _ujrakezdes = MutableStateFlow<RestartStatusResponse?>(null)
    /**
     * Written by ugyeketBetolt and ugyekUjra, which run on the SUPPORT screen and after ugyetNyit,
     * ugyreValaszol and ugyetLezar.
     */
    private val _ugyek = MutableStateFlow<SupportListResponse?>(null)
    /**
     * ugyetBetolt sets this to null before each fetch, so a ticket that fails to load shows as
     * empty rather than as the previously opened one.
     */
    private val _ugy = MutableStateFlow<SupportTicket?>(null)
    /**
     * Written only by meghivotBetolt; stays null until a request succeeds.
     */
    private val _meghivo = MutableStateFlow<InviteResponse?>(null)
    val action: StateFlow<ActionState> = _action.asStateFlow()

    /**
     * Set by showReport; closeReport and deleteReport set it back to null.
     */
    private val _openReport = MutableStateFlow<Report?>(null)
    val openReport: StateFlow<Report?> = _openReport.asStateFlow()

    private val _openMail = MutableStateFlow<MailMessage?>(null)
    val openMail: StateFlow<MailMessage?> = _openMail.asStateFlow()

    /**
     * One loading and error state shared by the report and mail detail views, so opening one while
     * the other is loading overwrites its state.
     */
    private val _detail = MutableStateFlow(DetailState())
    val detail: StateFlow<DetailState> = _detail.asStateFlow()

    /**
     * showVillageInfo moves it through loading to info or error; closeVillageInfo resets it to the
     * empty default.
     */
    private val _villageInfo = MutableStateFlow(VillageInfoState())
    val villageInfo: StateFlow<VillageInfoState> = _villageInfo.asStateFlow()

    /**
     * Seeded from repo.reportsFolder; showReportsFolder writes both this flow and the repository
     * property so they stay equal.
     */
    private val _reportsFolder = MutableStateFlow(repo.reportsFolder)
    val reportsFolder: StateFlow<String> = _reportsFolder.asStateFlow()

    /**
     * Seeded from repo.mailFolder and kept equal to it by showMailFolder.
     */
    private val _mailFolder = MutableStateFlow(repo.mailFolder)
    val mailFolder: StateFlow<String> = _mailFolder.asStateFlow()

    /** Ranglista-mod; alapertelmezes a jatekos-ranglista. */
    internal val _rankingMode = MutableStateFlow("player")
    /**
     * Read by load for the RANKING screen and written by showRankingMode; loadRanking maps its
     * strings to the repository rankings.
     */
    val rankingMode: StateFlow<String> = _rankingMode.asStateFlow()

    /** Az epitesi kepernyon kiemelendo epulet kulcsa. */
    private val _focusBuilding = MutableStateFlow<String?>(null)
    /**
     * Holds the key until the building screen calls consumeBuildingFocus; a later showBuilding
     * overwrites any key not yet consumed.
     */
    val focusBuilding: StateFlow<String?> = _focusBuilding.asStateFlow()

    /** Kiemeli az epuletet es az epitesi kepernyore valt. */
    fun showBuilding(key: String): Job {
        // The key is stored before the screen switches, so the building screen sees it by the time
        // it shows.
        _focusBuilding.value = key
        // Returns the Job of the BUILDINGS load started by show.
        return show(Screen.BUILDINGS)
    }

    /** Torli a kiemelest, miutan a kepernyo felhasznalta. */
    fun consumeBuildingFocus() {
        // Clearing the key keeps a later return to the building screen from highlighting the same
        // building again.
        _focusBuilding.value = null
    }

    /** Promocios kartyak. */
    private val _promos = MutableStateFlow<List<PromoCard>>(emptyList())
    /**
     * Starts empty; loadPromos replaces the whole list on success.
     */
    val promos: StateFlow<List<PromoCard>> = _promos.asStateFlow()

    /**
     * Set true by utmutatoIndit and false by utmutatoVege; nothing else writes it.
     */
    private val _utmutato = MutableStateFlow(false)
    /** Fut-e éppen az útmutató. */
    val utmutato: StateFlow<Boolean> = _utmutato.asStateFlow()

    /**
     * Filled by kozmetikumokBetolt on the PREMIUM screen and replaced by each cosmeticAction
     * response in kozmetikumMuvelet.
     */
    private val _kozmetikumok = MutableStateFlow<CosmeticsResponse?>(null)
    val kozmetikumok: StateFlow<CosmeticsResponse?> = _kozmetikumok.asStateFlow()

    /**
     * Written by tozsdeBetolt, on the MARKET and PREMIUM screens, and by tozsdeCsere with the
     * exchangePoints response.
     */
    private val _tozsde = MutableStateFlow<ExchangeResponse?>(null)
    val tozsde: StateFlow<ExchangeResponse?> = _tozsde.asStateFlow()

    val haboruk: StateFlow<WarsResponse?> = _haboruk.asStateFlow()
    val keszlet: StateFlow<InventoryResponse?> = _keszlet.asStateFlow()
    val megosztasUrl: StateFlow<String?> = _megosztasUrl.asStateFlow()
    val szabadsag: StateFlow<VacationResponse?> = _szabadsag.asStateFlow()
    val terv: StateFlow<PlannerPlan?> = _terv.asStateFlow()
    val celUtidok: StateFlow<CelUtidok?> = _celUtidok.asStateFlow()
    /**
     * Loaded by the PROFILE screen together with a refresh of the overview.
     */
    val achievements: StateFlow<ResourceState<AchievementsResponse>> = repo.achievements.state
    val profilFul: StateFlow<ProfilFul> = _profilFul.asStateFlow()
    val ujrakezdes: StateFlow<RestartStatusResponse?> = _ujrakezdes.asStateFlow()
    val ugyek: StateFlow<SupportListResponse?> = _ugyek.asStateFlow()
    val ugy: StateFlow<SupportTicket?> = _ugy.asStateFlow()
    val meghivo: StateFlow<InviteResponse?> = _meghivo.asStateFlow()

    /**
     * Written only by pontTortenetetBetolt; stays null until the first successful request.
     */
    private val _pontTortenet = MutableStateFlow<StatsHistoryResponse?>(null)
    val pontTortenet: StateFlow<StatsHistoryResponse?> = _pontTortenet.asStateFlow()

    /**
     * Loaded with the OVERVIEW and SETTINGS screens, and replaced by every quickAction response in
     * gyorsgombFuttat and gyorsgombMuvelet.
     */
    private val _gyorsgombok = MutableStateFlow<QuickButtonsResponse?>(null)
    val gyorsgombok: StateFlow<QuickButtonsResponse?> = _gyorsgombok.asStateFlow()

    /**
     * Loaded after the inventory in keszletetBetolt and replaced by each relicAction response in
     * relikviaMuvelet.
     */
    private val _relikviak = MutableStateFlow<RelicsResponse?>(null)
    val relikviak: StateFlow<RelicsResponse?> = _relikviak.asStateFlow()

    /**
     * Loaded by bejelentoUrlapotBetolt and reloaded after each bejelent call.
     */
    val bejelentoUrlap: StateFlow<AbuseFormResponse?> = _bejelentoUrlap.asStateFlow()

    /** Betölti a promókat; hiba esetén a korábbi lista marad. */
    fun loadPromos(): Job = work.launch {
        try {
            // Only the items list of the response is kept; an ApiFailure leaves the old list in
            // place.
            _promos.value = repo.actions.promos().items
        } catch (_: ApiFailure) {
        }
    }

    fun consumeMessage() {
        // Clears only message and failed; a running action keeps its busy flag.
        _action.value = _action.value.copy(message = null, failed = false)
    }

    fun show(target: Screen): Job {
        // The screen flow changes at once, before any data arrives, so the UI can switch while
        // load is still running.
        _screen.value = target
        // Passes force = false, leaving it to the repository whether already loaded data is
        // fetched again.
        return load(target, false)
    }

    /** Elindítja az útmutatót az áttekintő képernyőről. */
    fun utmutatoIndit() {
        // show starts its load asynchronously; the flag below is set without waiting for that
        // load.
        show(Screen.OVERVIEW)
        // Set after the screen switch, so the guide always begins on OVERVIEW.
        _utmutato.value = true
    }

    fun utmutatoVege() {
        // Only clears the flag; the current screen stays as it is.
        _utmutato.value = false
    }

    /**
     * Reads the active screen at call time and reloads it with force = true.
     */
    fun refreshCurrent(): Job = load(_screen.value, force = true)

    /** Betölti a megadott képernyőhöz tartozó adatokat. */
    private fun load(target: Screen, force: Boolean): Job = work.launch {
        // Each branch runs its loaders one after another inside a single launched coroutine, so
        // the returned Job finishes when the last loader of that screen has finished.
        when (target) {
            // The overview is refreshed first, then the village view, then the quick buttons.
            Screen.OVERVIEW -> { repo.refresh(force); repo.villageView.load(force); gyorsgombokBetolt() }
            Screen.BUILDINGS -> { repo.buildings.load(force) }
            Screen.UNITS -> { repo.units.load(force) }
            Screen.COMMANDS -> { repo.commands.load(force) }
            // Uses the ranking mode that is current when load runs, so the RANKING screen reopens
            // on the last mode chosen.
            Screen.RANKING -> { loadRanking(_rankingMode.value, force) }
            Screen.REPORTS -> { repo.reports.load(force) }
            Screen.MAIL -> { repo.mail.load(force) }
            Screen.NOTIFICATIONS -> { repo.notifications.load(force) }
            // Besides the device list, this refreshes the restart status and quick buttons; both
            // helpers swallow ApiFailure, so neither stops the other.
            Screen.SETTINGS -> { repo.devices.load(force); ujrakezdesUjra(); gyorsgombokBetolt() }
            Screen.WORLDS -> { repo.worlds.load(force); repo.respawn.load(force) }
            Screen.TRIBE -> {
                // The tribe must finish loading first, because the next check reads its result.
                repo.tribe.load(force)
                // Törzs nélküli játékosnak a közeli törzseket is betölti.
                if (repo.tribe.state.value.value?.present == false) repo.nearbyTribes.load(force)
            }
            Screen.QUESTS -> { repo.quests.load(force) }
            Screen.FLAGS -> { repo.flags.load(force) }
            // tozsdeBetolt launches its own job; join makes this load wait for it, so the returned
            // Job covers the exchange as well.
            Screen.MARKET -> { repo.market.load(force); repo.daily.load(force); tozsdeBetolt().join() }
            Screen.ACADEMY -> { repo.academy.load(force) }
            Screen.PREMIUM -> {
                repo.premium.load(force)
                // Each join waits for that child job before the next request starts, so cosmetics
                // come in before the exchange.
                kozmetikumokBetolt().join()
                tozsdeBetolt().join()
            }
            // The map slice is fetched first, then the commands.
            Screen.MAP -> { loadMapAroundHome(force); repo.commands.load(force) }
            Screen.EVENTS -> { repo.events.load(force) }
            Screen.SCAVENGE -> { repo.scavenge.load(force) }
            Screen.GROUPS -> { repo.groups.load(force) }
            // The farm list is loaded before the overview refresh.
            Screen.FARM -> { repo.farm.load(force); repo.refresh(force) }
            // TEMPLATES has no loader of its own and only refreshes the overview.
            Screen.TEMPLATES -> { repo.refresh(force) }
            // Calls ugyekUjra; the force flag has no effect on the SUPPORT screen.
            Screen.SUPPORT -> { ugyekUjra() }
            // Inventory and relics are fetched one after another; force has no effect on this
            // screen.
            Screen.INVENTORY -> { keszletetBetolt() }
            // Refreshes the overview, then loads the achievements.
            Screen.PROFILE -> { repo.refresh(force); repo.achievements.load(force) }
            // PLANNER / SIMULATOR: nincs betöltendő adat.
            Screen.PLANNER -> {}
            // PLANNER and SIMULATOR start no request here; simulate and the planner methods fetch
            // on demand.
            Screen.SIMULATOR -> {}
        }
    }

    /** Indulás: áttekintés frissítése + faluadat. */
    fun start(): Job = work.launch {
        // The same first two steps as the OVERVIEW screen, without force and without the quick
        // buttons.
        repo.refresh(force = false)
        repo.villageView.load(force = false)
    }

    /**
     * Térkép megnyitásakor a korábbi középpont, ennek hiányában a saját falunk (vagy 500,500)
     * körül tölt be.
     */
    private suspend fun loadMapAroundHome(force: Boolean) {
        // If a slice is already loaded and force is false, nothing is fetched and the map stays
        // where the user left it.
        val current = _map.value
        if (current.slice != null && !force) return
        // The home village comes from the loaded overview; if the overview is not yet loaded, home
        // is null.
        val home = repo.state.value.overview?.value?.village
        // A centre of 0 counts as not set: with centerX 0 and home x 412 the map opens on x 412,
        // and with no home on x 500. A real centre at column 0 is therefore also replaced.
        val cx = if (current.centerX != 0) current.centerX else home?.x ?: 500
        val cy = if (current.centerY != 0) current.centerY else home?.y ?: 500
        // Keeps the current radius; radiusY is read inside fetchMap.
        fetchMap(cx, cy, current.radius)
    }

    /** A nagytérkép mozgatása, a koordináták 0..999 közé szorítva. */
    fun panMap(dx: Int, dy: Int): Job {
        // Moves relative to the last requested centre: with centerX 995 and dx 10 the sum 1005 is
        // clamped to 999.
        val current = _map.value
        return fetchMapAsync(
            (current.centerX + dx).coerceIn(0, 999),
            (current.centerY + dy).coerceIn(0, 999),
            current.radius,
        )
    }

    /**
     * Clamps the target to 0..999 as panMap does and keeps the current radius.
     */
    fun centerMap(x: Int, y: Int): Job = fetchMapAsync(x.coerceIn(0, 999), y.coerceIn(0, 999), _map.value.radius)

    /**
     * Not gated by the busy flag and sets no message; it only forces a reload of the commands.
     */
    fun seregmozgasFrissites(): Job = work.launch { repo.commands.load(force = true) }

    /**
     * Returns null and starts nothing when the overview or its village is not loaded; otherwise
     * the home coordinates are used as given, without clamping.
     */
    fun centerMapOnHome(): Job? {
        val home = repo.state.value.overview?.value?.village
            ?: return null
        return fetchMapAsync(home.x, home.y, _map.value.radius)
    }

    /**
     * Wrapper that lets non-suspending callers start fetchMap on work and get its Job back.
     */
    private fun fetchMapAsync(x: Int, y: Int, radius: Int): Job = work.launch {
        fetchMap(x, y, radius)
    }

    /** Csak akkor kér új minitérképet, ha az üres, vagy a középpont a sugár felénél messzebbre került. */
    private suspend fun refreshMiniMapIfNeeded(x: Int, y: Int) {
        // The decision uses the stored mini map's own centre and radius, not those of the main
        // map.
        val current = _miniMap.value
        // Example: with radius 20 centred on (500,500), a move to (511,500) gives 11 > 10 and
        // refetches, while (510,500) does not; radius / 2 is integer division, so radius 21 also
        // gives 10.
        val needed = current.points.isEmpty() ||
            abs(x - current.center.x) > current.radius / 2 ||
            abs(y - current.center.y) > current.radius / 2
        if (!needed) return
        try {
            // Requests a mini map of radius 20 around the new point; on ApiFailure the old mini
            // map stays.
            _miniMap.value = repo.actions.miniMap(x, y, 20)
        } catch (_: ApiFailure) {
        }
    }

    // ── Térkép ─────────────────────────────────────────────────────────────

    /** A térkép egy szeletének betöltése (x, y) körül; a terepet a tárba írja. */
    private suspend fun fetchMap(x: Int, y: Int, radius: Int) {
        // Centre and loading are published before the request, keeping the old slice, so the UI
        // can show the target while the request runs; any previous error is cleared.
        _map.value = _map.value.copy(centerX = x, centerY = y,
            loading = true, error = null)
        try {
            // The vertical radius is not a parameter; it comes from the current map state and is
            // carried into the new MapView.
            val radiusY = _map.value.radiusY
            // hatter is Dispatchers.Default when no scope was injected and EmptyCoroutineContext
            // otherwise, in which case the request runs in the caller's context.
            val resp = withContext(hatter) { repo.mapSlice(x, y, radius, radiusY) }
            // The terrain store is taken from the state and written to in place; the same
            // reference is put into the new MapView, so terrain from earlier slices remains.
            val terep = _map.value.terep
            // The terrain string is laid out from the response's centre, which may differ from the
            // requested x and y.
            val originX = resp.center.x - resp.rx
            // Origin is the top-left cell of the slice: centre minus the horizontal and vertical
            // radii.
            val originY = resp.center.y - resp.ry
            // Row width of the terrain string. Example: rx = 3 and centre x 100 give originX 97
            // and dim 7, so character 9 lands on x 97 + 2 = 99, row originY + 1.
            val dim = resp.rx * 2 + 1
            resp.terrain.forEachIndexed { i, ch ->
                terep.beir(originX + i % dim, originY + i / dim, ch)
            }
            // A fresh MapView replaces the old one; loading and error are left out, so they take
            // the constructor defaults, the same as in the starting MapView().
            _map.value = MapView(slice = resp,
                centerX = x, centerY = y, radius = radius, radiusY = radiusY,
                terep = terep)
            // A kistérkép frissítése, ha szükséges.
            refreshMiniMapIfNeeded(x, y)
        } catch (e: ApiFailure) {
            // On failure the old slice and terrain stay; only loading and error change. The mini
            // map is not refetched on this path.
            _map.value = _map.value.copy(loading = false, error = LoginViewModel.describe(e))
        }
    }

    // ── Akció-hívások ──────────────────────────────────────────────────────

    /** Üzenetet adó akció: busy → body → frissítés → a megadott üzenet;
     *  hibánál a hiba leírása. */
    private fun perform(success: Uzenet, reload: suspend () -> Unit = {}, body: suspend () -> Unit): Job =
        performValasszal(reload) { body(); success }

    /** Általános akció, a sikeres üzenetet a body adja vissza. */
    private fun performValasszal(reload: suspend () -> Unit = {}, body: suspend () -> Uzenet): Job =
        work.launch {
            // A second action while one is busy is dropped: the job ends without calling the
            // server and without any message.
            if (_action.value.busy) return@launch
            // A fresh ActionState also clears any message from the previous action.
            _action.value = ActionState(busy = true)
            try {
                // body yields the success message; when it throws, neither reload nor the success
                // message runs.
                val uzenet = body()
                // reload runs only after body succeeded; an ApiFailure thrown inside it is caught
                // below too, so the message then describes that reload failure.
                reload()
                // Building a new ActionState without busy = true ends the busy period and shows
                // the message.
                _action.value = ActionState(message = uzenet)
            } catch (e: ApiFailure) {
                // The message is the description produced by LoginViewModel.describe, and failed
                // marks it as an error.
                _action.value = ActionState(message = LoginViewModel.describe(e), failed = true)
            }
        }

    /**
     * After the build request, buildings, overview and village view are force-reloaded in that
     * order.
     */
    fun build(key: String, name: String) = perform(uz(R.string.siker_epites_sorban, name),
        reload = { repo.buildings.load(force = true); repo.refresh(force = true); repo.villageView.load(force = true) }
    ) { api.build(key) }

    // Game actions sent to the server (training, research, village selection, army dispatch,
    // mail and quest claims); each goes through perform() and is followed by its reload step.

    /** Egység kiképzés egy épületben: egység → darabszám. */
    fun train(building: String, units: Map<String, Int>): Job = perform(
        success = uz(R.string.a_kikepzes_sorba_allt),
        reload = { repo.units.load(force = true); repo.refresh(force = true) },
    ) { api.train(building, units) }

    /** Kutatás egység-típus kulcs alapján. */
    fun research(unit: String, name: String): Job = perform(
        success = uz(R.string.siker_kutatas_indult, name),
        reload = { repo.units.load(force = true) },
    ) { api.research(unit) }

    /** Aktív falu váltása. */
    fun selectVillage(id: Long): Job = perform(
        success = uz(R.string.falu_kivalasztva),
        reload = {
            repo.faluValtasUtan()
            coroutineScope { launchVillageReloads(repo) }
        },
    ) { api.selectVillage(id) }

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
            repo.commands.load(force = true)
        },
    ) {
        // Sends the unit counts and type with the target's kind and id, and also its x and y as
        // named arguments.
        api.sendArmy(
            units, type, target.kind, target.id,
            x = target.x, y = target.y
        )
    }

    /** Üzenet küldése. */
    fun sendMail(to: String, subject: String, body: String): Job = perform(
        success = uz(R.string.az_uzenet_elment),
        reload = { repo.mail.load(force = true) },
    ) { api.sendMail(to, subject, body) }

    /** Küldetés-jutalom átvétele. */
    fun claimQuest(id: String, title: String): Job = perform(
        success = uz(R.string.siker_jutalom_raktarban, title),
        reload = {
            repo.quests.load(force = true)
            repo.refresh(force = true)
        },
    ) { api.claimQuest(id) }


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

    // A failed request leaves the previously loaded cosmetics in place.
    internal fun kozmetikumokBetolt() = work.launch { try { _kozmetikumok.value = repo.actions.cosmetics() } catch (_: ApiFailure) { } }

    /**
     * Like the next two trading calls, this reloads the market and then the overview after
     * success.
     */
    fun createOffer(giveType: String, give: Int, wantType: String, want: Int) =
        perform(uz(R.string.az_ajanlat_kiirva), reload = { repo.market.load(true); repo.refresh(true) }) {
            api.createOffer(giveType, give, wantType, want)
        }

    /**
     * Withdraws the offer by id; the reload matches createOffer.
     */
    fun cancelOffer(id: Long) =
        perform(uz(R.string.az_ajanlat_visszavonva), reload = { repo.market.load(true); repo.refresh(true) }) { api.cancelOffer(id) }

    /**
     * Sends the three resource amounts to the named recipient; afterwards the market and overview
     * are reloaded.
     */
    fun sendResources(to: String, wood: Int, stone: Int, iron: Int) =
        perform(uz(R.string.a_szekerek_elindultak), reload = { repo.market.load(true); repo.refresh(true) }) { api.sendResources(to, wood, stone, iron) }

    /**
     * Reloads the academy and the overview after the coin is made.
     */
    fun mintCoin() = perform(uz(R.string.az_aranyerme_elkeszult), reload = { repo.academy.load(true); repo.refresh(true) }) { api.mintCoin() }

    /**
     * After the request, academy, units and overview are reloaded in that order.
     */
    fun recruitNoble() =
        perform(uz(R.string.a_nemes_kikepzese_elindult), reload = { repo.academy.load(true); repo.units.load(true); repo.refresh(true) }) { api.recruitNoble() }

    /** Betölti a tőzsde állását; hálózati hibánál a korábbi érték marad. */
    internal fun tozsdeBetolt(): Job = work.launch {
        try {
            // Replaces the exchange state only on success; the catch below leaves the earlier
            // value.
            _tozsde.value = repo.actions.exchange()
        } catch (failure: ApiFailure) {
            // A hibát szándékosan elnyeljük.
        }
    }

    /**
     * The first lambda is the reload; the trailing lambda is the body that returns the message.
     */
    fun tozsdeCsere(points: Int): Job = performValasszal(
        {
            repo.premium.load(true)
            repo.refresh(true)
        },
    ) {
        // The response replaces the exchange state inside body, before the reload, so it stays
        // even if the reload later fails.
        val response = api.exchangePoints(points)
        _tozsde.value = response
        // A non-blank notice from the server becomes the message as it is; a blank one falls back
        // to R.string.kesz.
        response.notice.takeUnless { it.isBlank() }?.let { Uzenet(it) } ?: uz(R.string.kesz)
    }

    /**
     * siker is passed positionally as perform's success message and the lambda after it as reload.
     */
    fun kozmetikumMuvelet(action: String, key: String, kind: String, siker: Uzenet): Job = perform(
        siker,
        {
            // The overview is refreshed before the map store is emptied.
            repo.refresh(true)
            // A térkép-tár ürítése után a már betöltött nézetet ugyanott töltjük újra.
            repo.terkepTar.urit()
            // Only a map that already holds a slice is refetched, at its current centre and
            // radius; an unopened map is left alone.
            val view = _map.value
            if (view.slice != null) {
                // Called directly, not through fetchMapAsync, so the action's message waits until
                // the map has been fetched.
                fetchMap(view.centerX, view.centerY, view.radius)
            }
        },
    ) {
        // The response of cosmeticAction replaces the stored cosmetics.
        _kozmetikumok.value = api.cosmeticAction(action, key, kind)
    }

    /**
     * Only the overview is refreshed after using an item.
     */
    fun targyatHasznal(key: String): Job = performValasszal(
        { repo.refresh(true) },
    ) {
        // The inventory is replaced from the response before the reload runs.
        val response = api.useItem(key)
        _keszlet.value = response
        // The server's notice is shown if not blank, otherwise the R.string.kesz text.
        response.notice.takeUnless { it.isBlank() }?.let { Uzenet(it) } ?: uz(R.string.kesz)
    }

    /**
     * Reloads the premium state and then the overview.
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

    /**
     * A blank username chooses the revoke message; the username itself is passed to setSitter
     * unchanged.
     */
    fun setSitter(username: String): Job = perform(
        if (username.isBlank()) uz(R.string.a_gondnok_visszavonva) else uz(R.string.siker_gondnok, username),
        { repo.premium.load(true) },
    ) { api.setSitter(username) }

    /**
     * The message follows enabled; only the premium state is reloaded.
     */
    fun setAutoBuild(enabled: Boolean, building: String): Job = perform(
        if (enabled) uz(R.string.automatikus_epites_bekapcsolva) else uz(R.string.automatikus_epites_kikapcsolva),
        { repo.premium.load(true) },
    ) { api.setAutoBuild(enabled, building) }

    /**
     * Saves the unit map and reloads only the premium state.
     */
    fun setFarmTemplate(units: Map<String, Int>): Job = perform(
        uz(R.string.a_portyazo_sereg_elmentve),
        { repo.premium.load(true) },
    ) { api.setFarmTemplate(units) }

    /**
     * Egy bejegyzés olvasottnak jelölése, majd az értesítések és a teljes állapot újratöltése.
     */
    fun ertesitestOlvasottra(id: Long): Job = work.launch {
        // A jelölés hibája ne akassza meg az újratöltést.
        runCatching { api.markNotificationRead(id) }
        // Runs even when marking failed, because runCatching holds back that error. This path
        // bypasses perform, so it ignores the busy flag and posts no message.
        repo.notifications.load(true)
        // The overview is refreshed after the notifications list.
        repo.refresh(true)
    }

    /**
     * Unlike ertesitestOlvasottra this goes through perform, so it is gated by busy and reports
     * success or failure.
     */
    fun markAllNotificationsRead(): Job = perform(
        uz(R.string.az_ertesitesek_olvasottak),
        { repo.notifications.load(true); repo.refresh(true) },
    ) { api.markAllNotificationsRead() }


    // ---- Klánok -----------------------------------------------------------
    fun createTribe(name: String, tag: String) =
        perform(uz(R.string.siker_megalapitva, name),
            reload = { repo.tribe.load(true); repo.refresh(true) }) { api.createTribe(name, tag) }

    /**
     * Reloads the tribe and the overview after leaving.
     */
    fun leaveTribe() =
        perform(uz(R.string.kileptel_a_klanbol),
            reload = { repo.tribe.load(true); repo.refresh(true) }) { api.leaveTribe() }

    /**
     * Only the tribe is reloaded after the profile text is saved.
     */
    fun setTribeProfile(profile: String) =
        perform(uz(R.string.a_klan_bemutatkozasa_elmentve),
            reload = { repo.tribe.load(true) }) { api.setTribeProfile(profile) }

    /**
     * The username is used both in the request and in the success message.
     */
    fun inviteToTribe(username: String) =
        perform(uz(R.string.siker_meghivva, username),
            reload = { repo.tribe.load(true) }) { api.inviteToTribe(username) }

    /**
     * Accepting an invite reloads the tribe and the overview, like joinTribe.
     */
    fun acceptTribeInvite(tribeId: Long, name: String) =
        perform(uz(R.string.siker_beleptel, name),
            reload = { repo.tribe.load(true); repo.refresh(true) }) { api.acceptTribeInvite(tribeId) }

    // ---- Sereg-visszahívás --------------------------------------------------
    fun recallCommand(id: Long, recall: Boolean) =
        perform(
            if (recall) uz(R.string.az_orseg_hazaindult) else uz(R.string.a_sereg_visszafordult),
            reload = { repo.commands.load(true); repo.refresh(true) },
        ) { api.recallCommand(id, recall) }

    /** Csatlakozas egy klanhoz. Sikerkor frissul a klan es a jatekallapot. */
    fun joinTribe(tribeId: Long, name: String) = perform(
        success = uz(R.string.siker_beleptel, name),
        reload = { repo.tribe.load(force = true); repo.refresh(force = true) },
    ) { api.joinTribe(tribeId) }

    /** Jelentkezes egy klanba szoveges uzenettel. */
    fun applyToTribe(tribeId: Long, name: String, text: String) = perform(
        success = uz(R.string.jelentkeztel_ide, name),
        reload = { repo.nearbyTribes.load(force = true) },
    ) { api.applyToTribe(tribeId, text) }

    /** Jelentkezes visszavonasa egy klantol. */
    fun withdrawTribeApplication(tribeId: Long) = perform(
        success = uz(R.string.jelentkezes_visszavonva),
        reload = { repo.nearbyTribes.load(force = true) },
    ) { api.withdrawTribeApplication(tribeId) }

    /** Jelentkezes elfogadas/elutasitas. */
    fun decideTribeApplication(username: String, accept: Boolean) = perform(
        success = if (accept) uz(R.string.felvetted_a_klanba, username)
                  else uz(R.string.elutasitottad_a_jelentkezest, username),
        reload = { repo.tribe.load(force = true) },
    ) { api.decideTribeApplication(username, accept) }

    /** A klan nyitott/zart allapotanak kapcsolasa. */
    fun setTribeOpen(open: Boolean) = perform(
        success = uz(
            if (open) R.string.a_klan_mostantol_nyitott else R.string.a_klan_mostantol_zart
        ),
        reload = { repo.tribe.load(force = true) },
    ) { api.setTribeOpen(open) }

    /** Korlevel az aktualis klannak; sikerkor frissul a klan es a posta. */
    fun sendTribeMassMail(subject: String, body: String) = perform(
        success = uz(R.string.a_korlevel_kiment_a_klannak),
        reload = { repo.tribe.load(force = true); repo.mail.load(force = true) },
    ) { api.sendTribeMassMail(subject, body) }

    /**
     * Posts to the forum and reloads the tribe.
     */
    fun postToTribeForum(title: String, body: String) = perform(
        uz(R.string.a_bejegyzes_kikerult),
        reload = { repo.tribe.load(force = true) },
    ) { api.postToTribeForum(title, body) }

    /**
     * Sets the relation to another tribe by id; only the tribe is reloaded.
     */
    fun setTribeRelation(otherTribeId: Long, relation: String) = perform(
        uz(R.string.a_viszony_frissitve),
        reload = { repo.tribe.load(force = true) },
    ) { api.setTribeRelation(otherTribeId, relation) }

    /**
     * The caller supplies the success message; the overview is refreshed afterwards.
     */
    fun social(what: String, playerName: String, success: Uzenet) = perform(
        success,
        reload = { repo.refresh(force = true) },
    ) { api.social(what, playerName) }

    /**
     * No reload lambda is given, so the default empty reload runs.
     */
    fun saveProfile(text: String, place: String) = perform(
        uz(R.string.a_profil_elmentve),
    ) { api.saveProfile(text, place) }

    /**
     * Suspending helper used by load, ujrakezdesAllapotatKer and ujrakezd's reload; it starts no
     * coroutine of its own.
     */
    internal suspend fun ujrakezdesUjra() {
        try {
            // Replaced only on success; on ApiFailure the previous status stays.
            _ujrakezdes.value = api.restartStatus()
        } catch (e: ApiFailure) {
            // Hiba esetén az előző állapot marad.
        }
    }

    /**
     * Launches the same helper on work for callers outside a coroutine.
     */
    fun ujrakezdesAllapotatKer() = work.launch { ujrakezdesUjra() }

    /** A játék újraindítása; siker után az adatok újratöltődnek, és az áttekintő képernyő nyílik meg. */
    fun ujrakezd(jelszo: String, irany: String) = perform(
        uz(R.string.ujrakezdve),
        reload = {
            repo.clear()
            repo.refresh(force = true)
            ujrakezdesUjra()
            show(Screen.OVERVIEW)
        },
    ) { api.restart(jelszo, irany) }

    /**
     * Writes the tab at once; no data is loaded for it here.
     */
    fun profilFulra(ful: ProfilFul) {
        _profilFul.value = ful
    }

    /**
     * A failed request is ignored and the previous history stays visible, starting from null.
     */
    fun pontTortenetetBetolt() = work.launch {
        try {
            // Passes null to statsHistory; on ApiFailure the previous history stays.
            _pontTortenet.value = api.statsHistory(null)
        } catch (_: ApiFailure) { }
    }

    fun haborukatBetolt() = work.launch {
        try {
            // Same request as haborukUjra, launched on work for callers outside a coroutine.
            _haboruk.value = api.wars()
        } catch (_: ApiFailure) { }
    }

    internal suspend fun keszletetBetolt() {
        // Egymás után: a készlet hibája nem akadályozza a relikviák betöltését.
        try {
            // Both requests run one after another in the caller's coroutine, not in parallel.
            _keszlet.value = api.inventory()
        } catch (_: ApiFailure) { }
        try {
            // Relics are requested even when the inventory request above failed.
            _relikviak.value = api.relics()
        } catch (_: ApiFailure) { }
    }

    internal suspend fun gyorsgombokBetolt() {
        try {
            // On ApiFailure the earlier quick buttons stay.
            _gyorsgombok.value = api.quickButtons()
        } catch (_: ApiFailure) { }
    }

    /**
     * After a run, overview, buildings and units are reloaded in that order.
     */
    fun gyorsgombFuttat(id: Long): Job = performValasszal(
        reload = {
            repo.refresh(true)
            repo.buildings.load(true)
            repo.units.load(true)
        },
    ) {
        // The button id is sent as a string in the field map under the key "id".
        val valasz = api.quickAction("run", mapOf("id" to id.toString()))
        _gyorsgombok.value = valasz
        // ifBlank turns an empty or blank notice into null, so R.string.kesz is shown instead.
        valasz.notice.ifBlank { null }?.let { Uzenet(it) } ?: uz(R.string.kesz)
    }

    fun gyorsgombMuvelet(action: String, fields: Map<String, String>, siker: Uzenet) = perform(siker) {
        // The caller gives the action, fields and message; the response replaces the quick buttons
        // and no reload runs.
        _gyorsgombok.value = api.quickAction(action, fields)
    }

    // ---------- Relikviák ----------

    /** Relikvia bekapcsolása / kikapcsolása; a sikerüzenet a művelettől függ. */
    fun relikviaMuvelet(action: String, key: String, nev: String): Job = perform(
        if (action == "activate") uz(R.string.siker_relikvia_be, nev)
        else uz(R.string.siker_relikvia_ki, nev),
    ) { _relikviak.value = api.relicAction(action, key) }

    // ---------- Jelentések megosztása ----------

    /** Megosztja a jelentést, és eltárolja a kapott címet; utána újratölti a jelentéseket. */
    fun jelentestMegoszt(id: Long): Job = perform(
        uz(R.string.a_jelentes_megosztva),
        { repo.reports.load(true) },
    ) { _megosztasUrl.value = api.shareReport(id).url }

    /** Visszavonja a jelentés megosztását; utána újratölti a jelentéseket. */
    fun megosztastVisszavon(id: Long): Job = perform(
        uz(R.string.a_megosztas_visszavonva),
        { repo.reports.load(true) },
    ) { api.unshareReport(id) }

    /**
     * Clears the share address, for instance once the UI has shown it.
     */
    fun megosztastElenged() {
        _megosztasUrl.value = null
    }

    // ---------- Szabadságkérés ----------

    /** Betölti a szabadság állapotát; API-hiba esetén csendben marad. */
    fun szabadsagotBetolt(): Job = work.launch {
        // Same request as szabadsagUjra, launched on work for callers outside a coroutine.
        try { _szabadsag.value = api.vacation() } catch (_: ApiFailure) {}
    }

    /** Újratölti a szabadság állapotát; API-hiba esetén csendben marad. */
    private suspend fun szabadsagUjra() {
        // Used as the reload of szabadsagotKer and szabadsagotVisszavon.
        try { _szabadsag.value = api.vacation() } catch (_: ApiFailure) {}
    }

    /** Szabadságot kér a megadott napokra, majd újratölti a szabadság állapotát. */
    fun szabadsagotKer(napok: Int): Job = perform(
        uz(R.string.a_szabadsag_bejegyezve),
        { szabadsagUjra() },
    ) { api.requestVacation(napok) }

    // ---------- Nyelv ----------

    /**
     * Másik nyelvre vált: a szerver megjegyzi a választást, majd a gyorsítótár
     * kiürül, újratöltődik, és az aktuális képernyő is újra betöltődik.
     */
    fun nyelvetValt(kod: String): Job = perform(uz(R.string.a_nyelv_beallitva), {
        // The repository is cleared and refreshed, then the current screen is reloaded with force;
        // join makes the success message wait for that screen load.
        repo.clear(); repo.refresh(force = true); load(_screen.value, true).join()
    }) { api.setLanguage(kod) }

    /** Aktív szabadság visszavonása. */
    fun szabadsagotVisszavon(): Job = perform(
        success = uz(R.string.a_szabadsag_visszavonva),
        reload = {
            szabadsagUjra()
            repo.refresh(true)
        },
        body = { api.cancelVacation() },
    )

    /** Útidők lekérése a célmezőhöz; ugyanarra a célra és kiindulásra nem kér újra. */
    fun celUtidokatKer(x: Int, y: Int) = work.launch {
        // Home coordinates as a pair, or null while the overview or its village is missing.
        val honnan = repo.state.value.overview?.value?.village?.let { it.x to it.y }
        // A repeated request for the same target from the same home is skipped. Two requests made
        // without a home also match, because both honnan values are null.
        if (_celUtidok.value?.let { it.x == x && it.y == y && it.honnan == honnan } == true) {
            return@launch
        }
        try {
            // Asks the planner for the target with a 0L offset, i.e. departure now.
            val valasz = api.planner(x, y, 0L)
            // The cache stores target, start point, distance and travel seconds per unit key; with
            // duplicate keys associate keeps the last entry.
            _celUtidok.value = CelUtidok(
                x,
                y,
                honnan,
                valasz.plan.distance,
                valasz.plan.units.associate { it.key to it.travelSeconds },
            )
        } catch (_: ApiFailure) {
            // a szerver nem adta meg az időket a pontra
        }
    }

    /** Az egység-értékek betöltése. */
    fun egysegErtekekKellenek() = work.launch { repo.units.load(false) }

    /** A közeli törzsek betöltése. */
    fun kornyekbeliKlanokKellenek() = work.launch { repo.nearbyTribes.load(false) }

    /** Útiterv lekérése a célmezőre, `mulvaMp` másodperc múlva induló sereggel. */
    fun tervetSzamol(x: Int, y: Int, mulvaMp: Long) = work.launch { tervetLeker(x, y, mulvaMp) }

    /** Az ügyek-lista betöltése. */
    fun ugyeketBetolt() = work.launch {
        // Same request as ugyekUjra, launched on work; on ApiFailure the old list stays.
        try {
            _ugyek.value = api.support()
        } catch (_: ApiFailure) {
            // a lista fennmarad
        }
    }

    /** Egy ügy üzenőfalának betöltése. */
    fun ugyetBetolt(id: Long) = work.launch {
        // Cleared first, so the view never shows a previous ticket while this one loads or after
        // it fails.
        _ugy.value = null
        try {
            // Only the ticket field of the response is stored.
            _ugy.value = api.supportTicket(id).ticket
        } catch (_: ApiFailure) {
            // az ügy üres marad
        }
    }

    /** Az ügy bezárása. */
    fun ugyetBezar() { _ugy.value = null }

    /** Az ügyek-lista újratöltése. */
    private suspend fun ugyekUjra() {
        // Suspending form used by load and by the support reloads.
        try {
            _ugyek.value = api.support()
        } catch (_: ApiFailure) {
            // a régi lista fennmarad
        }
    }

    /**
     * After opening, only the ticket list is reloaded.
     */
    fun ugyetNyit(kind: String, subject: String, body: String) =
        perform(uz(R.string.megkaptuk_a_valaszt_ertesitesben_is_megkapod),
            reload = { ugyekUjra() }) {
            api.supportOpen(kind, subject, body)
        }

    /**
     * After a reply the open ticket is reloaded first, then the list.
     */
    fun ugyreValaszol(id: Long, body: String) =
        perform(uz(R.string.elkuldtuk),
            reload = { ugyUjra(id); ugyekUjra() }) {
            // Sends the reply text for ticket id.
            api.supportReply(id, body)
        }

    /**
     * Closing reloads the ticket and then the list, like a reply.
     */
    fun ugyetLezar(id: Long) =
        perform(uz(R.string.az_ugy_lezarva), reload = { ugyUjra(id); ugyekUjra() }) {
            api.supportClose(id)
        }

    fun meghivotBetolt() = work.launch {
        try {
            // On ApiFailure the flow keeps its previous value, which is null before the first
            // success.
            _meghivo.value = api.invite()
        } catch (failure: ApiFailure) {
            // Failures are ignored; the invite simply stays unloaded.
        }
    }

    // ── private ──────────────────────────────────────────────────

    private suspend fun haborukUjra() {
        // Suspending reload of wars, used after war and peace actions.
        try {
            _haboruk.value = api.wars()
        } catch (failure: ApiFailure) {
            // Failures are ignored; the previous value is kept.
        }
    }

    /**
     * Reloads one ticket without first clearing it, unlike ugyetBetolt.
     */
    private suspend fun ugyUjra(id: Long) {
        try {
            _ugy.value = api.supportTicket(id).ticket
        } catch (failure: ApiFailure) {
            // Failures are ignored; the previous value is kept.
        }
    }

    /** Szerver gyökér-címe. */
    val szerverCim: String get() = api.serverRoot

    // ---- Törzs szintű akciók ----

    /** Háborút üzenni egy másik törzsnek. */
    fun hadatUzen(tribeId: Long, nev: String) =
        perform(uz(R.string.siker_haduzenet, nev), { haborukUjra(); repo.tribe.load(true) }) {
            // After declaring war, wars and then the tribe are reloaded.
            api.declareWar(tribeId)
        }

    /** Békejavaslatot tenni egy háborúban. */
    fun beketAjanl(warId: Long) =
        perform(uz(R.string.bekeajanlat_elkuldve), { haborukUjra() }) {
            // Only the wars list is reloaded after the peace offer.
            api.offerPeace(warId)
        }

    /** A szemben álló békejavaslatát elfogadni. */
    fun beketElfogad(warId: Long) =
        perform(uz(R.string.a_haboru_lezarult), { haborukUjra(); repo.tribe.load(true) }) {
            // Accepting peace reloads the wars and then the tribe.
            api.acceptPeace(warId)
        }

    // ---- Bejelentés ----

    /** A bejelentőűrlap betöltése. */
    fun bejelentoUrlapotBetolt(): Job =
        work.launch {
            // On ApiFailure the form keeps its previous value.
            try { _bejelentoUrlap.value = api.abuseForm() } catch (_: ApiFailure) { /* az űrlap hiánya nem blokkol */ }
        }

    /** Bejelentés egy üzenet ellen. */
    fun uzenetetBejelent(feladó: String, uzenetId: Long, reason: String): Job =
        perform(uz(R.string.a_bejelentest_a_jatekmester_megnezi)) {
            // Reports a message: kind is fixed to "message" and the message id is passed as an
            // extra argument.
            api.reportAbuse(feladó, "message", reason, uzenetId)
        }

    /** Bejelentés egy `kind` fajtájú célpont ellen, `reason` okkal. */
    fun bejelent(target: String, kind: String, reason: String) =
        perform(
            uz(R.string.a_bejelentest_a_jatekmester_megnezi),
            { try { _bejelentoUrlap.value = api.abuseForm() } catch (_: ApiFailure) { } },
        ) { api.reportAbuse(target, kind, reason) }

    /** Jelszóval törli a fiókot, majd kijelentkeztet. */
    fun fiokotTorol(password: String) = work.launch {
        // The same busy guard as performValasszal, written out because failure here must stop
        // before signOut.
        if (_action.value.busy) return@launch
        _action.value = ActionState(busy = true)
        try {
            // If deletion fails, the error is shown and the method returns without signing out.
            api.deleteAccount(password)
        } catch (e: ApiFailure) {
            _action.value = ActionState(message = LoginViewModel.describe(e), failed = true)
            return@launch
        }
        try {
            // Runs only after deletion succeeded.
            repo.signOut()
        } catch (ignored: ApiFailure) {
            // a kijelentkezés hibája ellenére a törlés sikeres volt
        }
        // The success message is set even when signOut threw an ApiFailure.
        _action.value = ActionState(message = uz(R.string.a_fiokod_torlodott))
    }

    /**
     * Signs out the device with this id, then force-reloads the device list.
     */
    fun revokeDevice(id: String) = perform(uz(R.string.az_eszkoz_kileptetve), { repo.devices.load(force = true) }) { api.revokeDevice(id) }

    /**
     * Reloads buildings, overview and village view, like build.
     */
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
        // The detail shows loading while the report is fetched.
        _detail.value = DetailState(loading = true)
        try {
            // An ApiFailure here skips everything below and leaves only the error in the detail
            // state.
            val report = api.report(id)
            // The report is published and the detail state reset before any mark-as-read work, so
            // it shows at once.
            _openReport.value = report
            _detail.value = DetailState()
            // An already read report ends here, without marking or reloading anything.
            if (report.read) return@launch
            // a megjelölés hibája nem akadályozza a frissítést
            runCatching {
                // Any failure of marking is caught by runCatching, so the list and overview are
                // still reloaded.
                api.markReportRead(id)
            }
            // An ApiFailure from these reloads is caught below and replaces the detail state with
            // an error, though the report stays open.
            repo.reports.load(force = true)
            repo.refresh(force = true)
        } catch (e: ApiFailure) {
            _detail.value = DetailState(error = LoginViewModel.describe(e))
        }
    }

    /**
     * Clears both the report and the shared detail state.
     */
    fun closeReport() {
        _openReport.value = null
        _detail.value = DetailState()
    }

    /**
     * The same flow as showReport, applied to mail.
     */
    fun showMail(id: Long) = work.launch {
        _detail.value = DetailState(loading = true)
        try {
            // On ApiFailure the open mail is not changed and the detail shows the error.
            val msg = api.message(id)
            _openMail.value = msg
            _detail.value = DetailState()
            // Marking and reloading happen only for unread mail.
            if (!msg.read) {
                // a failed mark-as-read does not keep the message from showing
                try { api.markMailRead(id) } catch (_: Throwable) {}
                // Reloads the mail list and then the overview.
                repo.mail.load(force = true)
                repo.refresh(force = true)
            }
        } catch (e: ApiFailure) {
            _detail.value = DetailState(error = LoginViewModel.describe(e))
        }
    }

    /**
     * Clears the open mail and the shared detail state.
     */
    fun closeMail() { _openMail.value = null; _detail.value = DetailState() }

    /**
     * The folder is stored here and in the repository before the reload is launched, and the
     * reload is forced.
     */
    fun showReportsFolder(folder: String): Job {
        _reportsFolder.value = folder
        repo.reportsFolder = folder
        return work.launch { repo.reports.load(force = true) }
    }

    /**
     * Same steps as showReportsFolder, for mail folders.
     */
    fun showMailFolder(folder: String): Job {
        _mailFolder.value = folder
        repo.mailFolder = folder
        return work.launch { repo.mail.load(force = true) }
    }

    /**
     * The mode changes at once; the ranking loads with force = false.
     */
    fun showRankingMode(mode: String): Job {
        _rankingMode.value = mode
        return work.launch { loadRanking(mode, false) }
    }

    // unknown modes fall back to the player ranking
    internal suspend fun loadRanking(mode: String, force: Boolean = false) {
        // Each known mode loads its own ranking; any other string, including "player", loads
        // repo.ranking.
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

    /** Falu reszletes adatainak betoltese. */
    fun showVillageInfo(id: Long): Job = work.launch {
        // Set to loading first, then replaced by the result or the error.
        _villageInfo.value = VillageInfoState(loading = true)
        // The try expression yields either state, so the flow gets exactly one value after the
        // loading state.
        _villageInfo.value = try {
            VillageInfoState(info = repo.villageInfo(id))
        } catch (failure: ApiFailure) {
            VillageInfoState(error = LoginViewModel.describe(failure))
        }
    }

    /**
     * Resets to the empty default state.
     */
    fun closeVillageInfo() {
        _villageInfo.value = VillageInfoState()
    }

    /**
     * After switching world, worlds, respawn, overview and village view are reloaded in order.
     */
    fun selectWorld(id: String, name: String) = perform(
        success = uz(R.string.siker_vilagvaltas, name),
        reload = {
            repo.worlds.load(force = true)
            repo.respawn.load(force = true)
            repo.refresh(force = true)
            repo.villageView.load(force = true)
        },
    ) { api.selectWorld(id) }

    /**
     * After respawn, respawn state, overview, village view and buildings are reloaded.
     */
    fun chooseRespawn(direction: String) = perform(
        success = uz(R.string.az_uj_falud_megalapitva),
        reload = {
            repo.respawn.load(force = true)
            repo.refresh(force = true)
            repo.villageView.load(force = true)
            repo.buildings.load(force = true)
        },
    ) { api.chooseRespawn(direction) }

    /** A falu atnevezese. */
    fun renameVillage(name: String) = perform(
        success = uz(R.string.siker_falu_neve, name),
        reload = {
            repo.refresh(force = true)
            repo.villageView.load(force = true)
        },
    ) { api.renameVillage(name) }

    /** A jelentes torlese. */
    fun deleteReport(id: Long): Job {
        // The open report is closed before the request, so it stays closed even if deletion fails.
        _openReport.value = null   // a reszletezo lezarul
        return perform(
            success = uz(R.string.a_jelentes_torolve),
            reload = {
                repo.reports.load(force = true)
                repo.refresh(force = true)
            },
        ) { api.deleteReport(id) }
    }

    /**
     * Reloads buildings, overview and village view after cancelling.
     */
    fun cancelBuild(id: Long, name: String) = perform(
        uz(R.string.siker_epites_visszavonva, name),
        reload = {
            repo.buildings.load(force = true)
            repo.refresh(force = true)
            repo.villageView.load(force = true)
        },
    ) { api.cancelBuild(id) }

    /**
     * Reloads units and the overview after one training order is cancelled.
     */
    fun cancelTrain(id: Long) = perform(
        uz(R.string.a_kikepzes_visszavonva),
        reload = {
            repo.units.load(force = true)
            repo.refresh(force = true)
        },
    ) { api.cancelTrain(id) }

    /**
     * Same reload as cancelTrain, for the whole queue of one building.
     */
    fun cancelAllTrain(building: String) = perform(
        uz(R.string.a_kikepzesi_sor_kiuritve),
        reload = {
            repo.units.load(force = true)
            repo.refresh(force = true)
        },
    ) { api.cancelAllTrain(building) }

    /**
     * The folder is read when the call is made, so a folder switch during the request does not
     * change what is deleted.
     */
    fun deleteAllReports(): Job {
        val folder = _reportsFolder.value
        return performValasszal(
            reload = {
                repo.reports.load(force = true)
                repo.refresh(force = true)
            },
        ) {
            // A szerver üzenete, ha van; különben az alapértelmezett szöveg.
            api.deleteAllReports(folder).message.takeUnless { it.isBlank() }?.let { Uzenet(it) }
                ?: uz(R.string.a_jelentesek_torolve)
        }
    }

    /**
     * The open mail is closed before the request, even if deletion then fails.
     */
    fun deleteMail(id: Long): Job {
        _openMail.value = null // a törölt levél ne maradjon megnyitva
        return perform(
            uz(R.string.az_uzenet_torolve),
            reload = {
                repo.mail.load(force = true)
                repo.refresh(force = true)
            },
        ) { api.deleteMail(id) }
    }


    /**
     * Refreshes the overview first, then the units.
     */
    fun callMilitia() = perform(
        uz(R.string.a_milicia_fegyvert_fogott),
        { repo.refresh(true); repo.units.load(true) },
    ) { api.callMilitia() }

    // --- Sereg-sablonok ---
    fun createTemplate(name: String, units: Map<String, Int>) = perform(
        uz(R.string.siker_elmentve, name), { repo.refresh(true) },
    ) { api.createTemplate(name, units) }

    /**
     * Deletes the template by id; the name is used only in the message.
     */
    fun deleteTemplate(id: Long, name: String) = perform(
        uz(R.string.siker_torolve, name), { repo.refresh(true) },
    ) { api.deleteTemplate(id) }

    // --- Kincskereső ---
    fun scavengeUnlock(option: Int, name: String) = perform(
        uz(R.string.siker_nyitas_indult, name),
        { repo.scavenge.load(true); repo.refresh(true) },
    ) { api.scavengeUnlock(option) }

    /**
     * Sends the units to the option and reloads scavenge and overview.
     */
    fun scavengeSend(option: Int, units: Map<String, Int>, name: String) = perform(
        uz(R.string.siker_sereg_indult, name),
        { repo.scavenge.load(true); repo.refresh(true) },
    ) { api.scavengeSend(option, units) }

    // --- Csoportok ---
    fun groupCreate(name: String) = perform(
        uz(R.string.siker_letrehozva, name),
        { repo.groups.load(true) },
    ) { api.groupCreate(name) }

    /**
     * Only the groups are reloaded after renaming.
     */
    fun groupRename(id: Long, name: String) =
        perform(
            uz(R.string.siker_uj_nev, name),
            reload = { repo.groups.load(force = true) },
        ) { api.groupRename(id, name) }

    /**
     * Only the groups are reloaded after deleting.
     */
    fun groupDelete(id: Long, name: String) =
        perform(
            uz(R.string.siker_torolve, name),
            reload = { repo.groups.load(force = true) },
        ) { api.groupDelete(id) }

    /** Moves a village into or out of a group. */
    fun groupSetVillage(id: Long, villageId: Long, member: Boolean) =
        perform(
            if (member) uz(R.string.a_falu_bekerult_a_csoportba) else uz(R.string.a_falu_kikerult_a_csoportbol),
            reload = { repo.groups.load(force = true) },
        ) { api.groupSetVillage(id, villageId, member) }

    // ── Farm ──────────────────────────────────────────────────────────────
    fun farmSend(targetId: Long, templateId: Long, targetName: String) =
        perform(
            uz(R.string.siker_portya_indult, targetName),
            reload = {
                repo.refresh(true)
                repo.commands.load(force = true)
            },
        ) { api.farmSend(targetId, templateId) }

    /**
     * Not gated by busy; the radius is written to the repository before the forced farm reload.
     */
    fun setFarmRadius(radius: Int) = work.launch {
        // Setting the property first makes the forced load below run with the new radius.
        repo.farmRadius = radius
        repo.farm.load(force = true)
    }

    // ── Simulator ─────────────────────────────────────────────────────────
    fun simulate(attacker: Map<String, Int>, defender: Map<String, Int>, wall: Int) = work.launch {
        // A simulation already running drops this call.
        if (_simulation.value.running) return@launch
        // running is set and any old error cleared, but the previous result stays until the new
        // one arrives.
        _simulation.value = _simulation.value.copy(running = true, error = null)
        try {
            // An ApiFailure keeps the old result and stores the error; running is set back to
            // false either way.
            val res = api.simulate(attacker, defender, wall)
            _simulation.value = SimulationState(result = res)
        } catch (err: ApiFailure) {
            // Only running and error change; the last result is kept.
            _simulation.value = _simulation.value.copy(running = false, error = LoginViewModel.describe(err))
        }
    }

    /**
     * The caller's callback runs after signOut finishes or after an ApiFailure from it.
     */
    fun signOut(onDone: () -> Unit) = work.launch {
        try {
            repo.signOut()
        } catch (err: ApiFailure) {
            // signing out locally goes on even when the server call fails
        }
        // Runs in the work coroutine after signOut, whether or not the server call failed.
        onDone()
    }
}

/**
 * With a resource id, the string is formatted with args, and any Uzenet argument is resolved first
 * by recursion; example: uz(R.string.siker_jutalom_raktarban, title) yields that string with title
 * filled in. Without an id, szoveg is used, and without either an empty string.
 */
fun Uzenet.szovege(ctx: Context): String =
    (id?.let { ctx.getString(it, *args.map { a -> if (a is Uzenet) a.szovege(ctx) else a }.toTypedArray()) } ?: szoveg ?: "")

/**
 * Collects the varargs into a list, so szovege can resolve nested Uzenet arguments later.
 */
fun uz(id: Int, vararg args: Any): Uzenet = Uzenet(id = id, args = args.toList())
