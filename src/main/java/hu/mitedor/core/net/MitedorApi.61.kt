package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.RelicsResponse
import io.ktor.client.HttpClient

/**
 * Client for relic actions; nyelv is a function, not a String, so its value can change after
 * construction.
 */
class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    /**
     * Sends one action for one relic.
     *
     * The body is form-encoded (`action` + `key`), not JSON.
     */
    suspend fun relicAction(action: String, key: String): RelicsResponse =
        callForm("/local/api/v1/relics") { append("action", action); append("key", key) }
}
