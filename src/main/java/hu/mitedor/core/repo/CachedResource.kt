package hu.mitedor.core.repo

import hu.mitedor.core.net.ApiFailure
import hu.mitedor.core.net.ServerClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A single cached endpoint: fresh-within-TTL is served from memory; otherwise
 * fetched. On 401 it flips to [ResourceState.signedOut]; on any other failure
 * it KEEPS the last good value, marks it stale, and records the failure.
 */
class CachedResource<T>(
    private val clock: ServerClock,
    private val freshForSeconds: Long = 30,
    private val fetch: suspend () -> T,
) {
    private val _state = MutableStateFlow(ResourceState<T>())
    val state: StateFlow<ResourceState<T>> = _state.asStateFlow()
    private val lock = Mutex()

    /**
     * The lock serializes loads, so a caller waiting behind a fetch then finds its result fresh
     * and does not fetch again.
     */
    suspend fun load(force: Boolean = false): ResourceState<T> = lock.withLock {
        val current = _state.value
        // Stale data never counts as fresh. With 30 seconds: fetched at 100, served from memory
        // until 129, fetched again at 130.
        if (!force && current.data?.let { fresh(it) } == true) return current

        val loading = current.copy(loading = true)
        _state.value = loading
        // An outcome with data is written only over this loading state: a [clear] during the
        // fetch wins, and the previous session's data does not come back.
        try {
            val value = fetch()
            val next = ResourceState(data = Cached(value, clock.now()))
            _state.compareAndSet(loading, next)
            next
        } catch (e: ApiFailure.Unauthorized) {
            // Sign-out drops the cached data instead of keeping it as stale.
            val next = ResourceState<T>(signedOut = true, failure = e)
            _state.value = next
            next
        } catch (e: ApiFailure) {
            // With no earlier data, keep is null and the state stays empty.
            val keep = current.data?.copy(stale = true)
            val next = current.copy(loading = false, failure = e, data = keep)
            _state.compareAndSet(loading, next)
            next
        }
    }

    fun clear() { _state.value = ResourceState() }

    private fun fresh(c: Cached<T>) =
        !c.stale && (clock.now() - c.fetchedAt) < freshForSeconds
}
