package hu.mitedor.core.net

import hu.mitedor.core.auth.InMemoryTokenStore
import hu.mitedor.core.auth.TokenStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class MitedorApi(
    baseUrl: String,
    private val tokens: TokenStore = InMemoryTokenStore(),
    val clock: ServerClock = ServerClock(),
    engine: HttpClientEngine? = null,
    private val nyelv: () -> String = { "hu" },
) {
    // Strips every trailing slash, so "a/b//" becomes "a/b".
    private val root = baseUrl.trimEnd('/')
    // Unknown response fields are ignored instead of failing decoding.
    private val json = Json { ignoreUnknownKeys = true; isLenient = false; encodeDefaults = true; explicitNulls = false }
    private val http = (if (engine != null) HttpClient(engine) else HttpClient()).config {
        install(ContentNegotiation) { json(json) }
        // Non-2xx responses do not throw, so callers must check the status themselves.
        expectSuccess = false
    }

    fun close() = http.close()

}
