package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.MarketResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi(
    private val tokens: TokenStore,
    private val clock: ServerClock,
    /** Reaktív nyelv-provider – `nyelv()` minden hívásnál. */
    private val nyelv: () -> String,
    private val root: String,
    engine: HttpClientEngine,
) {

    private val http = HttpClient(engine) {
        // Non-2xx responses must come back as responses rather than exceptions, so the status
        // mapping below can turn them into ApiFailure types.
        expectSuccess = false
    }

    private fun HttpRequestBuilder.hitelesito(token: String?) {
        accept(ContentType.Application.Json)
        // A kérés pillanatában kiolvasott aktuális nyelv – lásd a `nyelv` dokumentációját.
        header(HttpHeaders.AcceptLanguage, nyelv())
        if (!token.isNullOrEmpty()) bearerAuth(token)
    }

    /**
     * A helyi szerver piaci adatai (`/local/api/v1/market`).
     *
     * `serverTime` frissíti a [ServerClock]-ot.
     */
    suspend fun market(): MarketResponse {
        val token = tokens.read()
        val response = try {
            http.request(root + "/local/api/v1/market") {
                method = HttpMethod.Get
                hitelesito(token)
            }
        } catch (e: ApiFailure) {
            // Already-mapped failures are rethrown unchanged so asFailure never wraps them a
            // second time.
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        return if (response.status.isSuccess()) {
            val body = try {
                response.body<MarketResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
            // The clock is updated only after the body decoded, so a malformed response never
            // moves it.
            clock.observe(body.serverTime)
            body
        } else {
            // Hiba-tartományosítás a hibatörzs alapján: 401 (és a token törlése), 404, 5xx,
            // különben a szerver üzenetével Rejected.
            val errorBody = runCatching { response.body<ApiErrorBody>() }.getOrNull()
            // A missing, unreadable or blank message becomes the empty string.
            val message = errorBody?.message?.takeIf { it.isNotBlank() } ?: ""
            val error = errorBody?.error ?: ""
            when (response.status.value) {
                401 -> {
                    // Clearing the stored token means later calls send no bearer header, because
                    // hitelesito skips null or empty tokens.
                    tokens.write(null)
                    throw ApiFailure.Unauthorized(message)
                }
                404 -> throw ApiFailure.NotFound(message)
                in 500 until 600 -> throw ApiFailure.ServerError(response.status.value, message)
                else -> throw ApiFailure.Rejected(error, message)
            }
        }
    }

}
