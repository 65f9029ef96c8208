package hu.mitedor.core.repo

import hu.mitedor.core.model.MapResponse
import hu.mitedor.core.model.MeResponse
import hu.mitedor.core.model.VillageInfo
import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.net.MitedorApi
import hu.mitedor.core.net.ServerClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Source of game data. Holds the dashboard (`me`) in a flow so the UI can be reactive, keeps the
 * per-screen resource caches, and clears session data on sign-out.
 *
 * [freshForSeconds] is the age below which a non-forced refresh returns the cached dashboard.
 */
class GameRepository(
    private val api: MitedorApi,
    private val freshForSeconds: Long = 30,
) {
    private val _state = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = _state.asStateFlow()

    /**
     * Makes refreshes run one at a time, so a concurrent caller sees the first call's result
     * through the freshness check.
     */
    private val lock = Mutex()

    val clock: ServerClock get() = api.clock

    /** The raw API, for the auth and action calls that are not captured by a [state] snapshot. */
    val actions: MitedorApi get() = api

    val buildings = CachedResource(api.clock, freshForSeconds) { api.buildings() }
    val units = CachedResource(api.clock, freshForSeconds) { api.units() }
    val achievements = CachedResource(api.clock, freshForSeconds) { api.achievements() }

    /** Folders used by the reports and mail requests; the next fetch uses the current value. */
    var reportsFolder = "all"
    var mailFolder = "in"

    /**
     * Setting the folder alone does not touch this cache; the new value is used at the next fetch.
     */
    val reports = CachedResource(api.clock, freshForSeconds) { api.reports(0, LAP, folder = reportsFolder) }
    val mail = CachedResource(api.clock, freshForSeconds) { api.mail(mailFolder, 0, LAP) }
    val notifications = CachedResource(api.clock, freshForSeconds) { api.notifications(0, LAP) }
    val commands = CachedResource(api.clock, freshForSeconds) { api.commands() }

    val ranking = CachedResource(api.clock, freshForSeconds) { api.playerRanking(0, LAP) }
    val tribeRanking = CachedResource(api.clock, freshForSeconds) { api.tribeRanking(0, LAP) }
    val worldRanking = CachedResource(api.clock, freshForSeconds) { api.worldRanking() }
    val awardsRanking = CachedResource(api.clock, freshForSeconds) { api.awardsRanking(0, LAP) }
    val martyrRanking = CachedResource(api.clock, freshForSeconds) { api.martyrRanking() }
    val killRanking = CachedResource(api.clock, freshForSeconds) { api.killRanking(0, LAP) }
    val warsRanking = CachedResource(api.clock, freshForSeconds) { api.warsRanking(0, LAP) }
    val quests = CachedResource(api.clock, freshForSeconds) { api.quests() }
    val flags = CachedResource(api.clock, freshForSeconds) { api.flags() }
    val market = CachedResource(api.clock, freshForSeconds) { api.market() }
    val daily = CachedResource(api.clock, freshForSeconds) { api.daily() }
    val academy = CachedResource(api.clock, freshForSeconds) { api.academy() }
    val premium = CachedResource(api.clock, freshForSeconds) { api.premium() }
    val villageView = CachedResource(api.clock, freshForSeconds) { api.villageView() }
    val scavenge = CachedResource(api.clock, freshForSeconds) { api.scavenge() }
    /**
     * Shorter fixed windows that ignore freshForSeconds.
     */
    val events = CachedResource(api.clock, 20) { api.events() }
    val groups = CachedResource(api.clock, freshForSeconds) { api.groups() }
    /** Farm-lista sugara; 0 vagy kisebb esetén a szerver alapértéke. */
    var farmRadius: Int = 0
    /**
     * A radius of 0 or less is sent as null.
     */
    val farm = CachedResource(api.clock, freshForSeconds) { api.farm(farmRadius.takeIf { it > 0 }) }
    val devices = CachedResource(api.clock, freshForSeconds) { DeviceList(api.devices()) }
    val worlds = CachedResource(api.clock, freshForSeconds) { api.worlds() }
    val respawn = CachedResource(api.clock, 5) { api.respawn() }

    /**
     * A térkép-szeletek memória-gyorsítótára; a [clear] üríti. Térkép-szeletet a lenti
     * [mapSlice]-on át kérj, ne közvetlenül az api.map-pel.
     */
    val terkepTar = TerkepGyorsitotar(api.clock)

    /** Saját törzs (vagy a meghívók). */
    val tribe = CachedResource(api.clock, freshForSeconds) {
        val response = api.tribe(0)
        TribeOrNone(response.tribe, response.myInvites)
    }
    /** Közeli törzsek. */
    val nearbyTribes = CachedResource(api.clock, freshForSeconds) { api.nearbyTribes() }

    /**
     * Not cached; every call hits the API.
     */
    suspend fun villageInfo(id: Long): VillageInfo = api.villageInfo(id).village

    /** Session-scoped resource caches, cleared on sign-out, on 401 and by [clear]. */
    private val others
        get() = listOf(buildings, units, reports, mail, notifications, commands, ranking,
            tribeRanking, worldRanking, awardsRanking, martyrRanking, killRanking, warsRanking,
            achievements, tribe, nearbyTribes, quests, flags, market, daily, academy, premium,
            villageView, devices, worlds, respawn, scavenge, groups, farm, events)

    /**
     * Térkép-szelet a gyorsítótáron át; [radiusY] hiányában a [radius] a függőleges sugár is.
     */
    suspend fun mapSlice(x: Int, y: Int, radius: Int = 4, radiusY: Int? = null): MapResponse =
        terkepTar.szelet(x, y, radius, radiusY ?: radius) { api.map(x, y, radius, radiusY) }

    /**
     * Stays true after a failed refresh, because the stale overview is kept.
     */
    val hasData: Boolean get() = _state.value.overview != null

    /**
     * Refresh the dashboard. Returns the cached state when it is still fresh and [force] is false.
     * On [ApiFailure.Unauthorized] the resource caches are dropped and sign-out is signalled.
     */
    suspend fun refresh(force: Boolean = false): SessionState = lock.withLock {
        val current = _state.value
        // A stale overview always refetches, even when it is young. Without force, a fresh one
        // returns with no network call.
        if (!force && current.overview != null && fresh(current.overview)) return@withLock current

        // The loading flag is published before the request, and the other fields of the current
        // state are kept. An outcome with data is written only over this loading state, so a
        // [clear] during the request is not undone.
        val loading = current.copy(loading = true)
        _state.value = loading
        try {
            val me = api.me()
            val next = SessionState(overview = Cached(me, api.clock.now(), stale = false))
            _state.compareAndSet(loading, next)
            next
        } catch (e: ApiFailure.Unauthorized) {
            // The map cache is not among these resources, so it survives a 401 and sign-out; only
            // clear empties it.
            others.forEach { it.clear() }
            val next = SessionState(failure = e, signedOut = true)
            _state.value = next
            next
        } catch (e: ApiFailure) {
            // Keep whatever we already had on screen, but mark it stale so the UI can hint at it.
            val next = current.copy(
                overview = current.overview?.copy(stale = true),
                loading = false,
                failure = e,
            )
            _state.compareAndSet(loading, next)
            next
        }
    }

    /**
     * Server logout, then always drop session data (also when the logout fails).
     */
    suspend fun signOut() {
        try {
            api.logout()
        } finally {
            others.forEach { it.clear() }
            // Caches are dropped before the state change, under the lock so it cannot land in the
            // middle of a refresh. A logout exception still propagates after this.
            lock.withLock { _state.value = SessionState(signedOut = true) }
        }
    }

    /** Falu-váltás után a falu-függő gyorsítótárak ürítése. */
    fun faluValtasUtan() {
        // Only the village-dependent caches are cleared; the dashboard is left for the next
        // refresh.
        listOf(scavenge, farm, market, academy, flags, premium).forEach { it.clear() }
    }

    /** Wipe the dashboard, the resource caches and the map cache. */
    fun clear() {
        _state.value = SessionState()
        others.forEach { it.clear() }
        terkepTar.urit()
    }

    /**
     * With freshForSeconds 30 and fetchedAt 100, now 129 counts as fresh and now 130 does not.
     */
    private fun fresh(c: Cached<MeResponse>): Boolean =
        !c.stale && (api.clock.now() - c.fetchedAt) < freshForSeconds

    private companion object {
        /** A lapozott listák (jelentés, levél, értesítés, rangsor) első lapjának mérete. */
        const val LAP = 50
    }
}
