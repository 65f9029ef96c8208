/*
 * Keeps the token in a mutex-guarded field, so coroutines see the latest write; nothing persists.
 */
package hu.mitedor.core.auth

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** In-memory [TokenStore] for previews, tests and unauthenticated clients. */
class InMemoryTokenStore(initial: String? = null) : TokenStore {
    private val mutex = Mutex()
    private var value: String? = initial

    override suspend fun read(): String? = mutex.withLock { value }

    override suspend fun write(token: String?) {
        // Unlike the keystore store, an empty string is kept as-is.
        mutex.withLock { value = token }
    }
}
