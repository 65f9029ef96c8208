package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.MartyrRankingResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.android.Android
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi(
    private val tokens: TokenStore,
    private val clock: ServerClock,
    private val nyelv: () -> String,
    engine: HttpClientEngine? = null,
    baseUrl: String? = null,
) {
    /**
     * Trailing slashes are dropped so that "$root$path", with every path starting with "/", never
     * produces a double slash.
     */
    private val root: String = (baseUrl ?: DEFAULT_BASE_URL).trimEnd('/')

    /**
     * One HttpClient for every request.
     *
     * Non-2xx responses must not throw: their error body is read in [request].
     */
    private val http = HttpClient(engine ?: Android.create()) {
        expectSuccess = false
    }

    /**
     * Fetch the martyr ranking.
     */
    suspend fun martyrRanking(): MartyrRankingResponse =
        request(HttpMethod.Get, "/local/api/v1/ranking") {
            parameter("mode", "martyrs")
        }

    /**
     * Issue a request and decode a successful body as [T].
     *
     * Translates transport/HTTP failures into [ApiFailure]. A 401 wipes the stored token.
     */
    private suspend inline fun <reified T> request(
        method: HttpMethod,
        path: String,
        builder: HttpRequestBuilder.() -> Unit = {},
    ): T {
        // The token is read once, before the request is built.
        val carriedToken = tokens.read()

        // ApiFailure is rethrown before the Throwable branch so that it is not converted a second
        // time by asFailure.
        val response: HttpResponse =
            try {
                http.request {
                    url("$root$path")
                    this.method = method
                    accept(ContentType.Application.Json)
                    // The user's language travels with every request.
                    header(HttpHeaders.AcceptLanguage, nyelv())
                    // A null or empty token sends no Authorization header at all.
                    if (!carriedToken.isNullOrEmpty()) {
                        bearerAuth(carriedToken)
                    }
                    // This runs after the defaults, so the caller's settings are applied on top of
                    // them.
                    builder()
                }
            } catch (failure: ApiFailure) {
                // Already an ApiFailure - keep it.
                throw failure
            } catch (cause: Throwable) {
                throw cause.asFailure()
            }

        // isSuccess covers 200..299. Every other status, including redirects, falls through to the
        // error mapping.
        if (response.status.isSuccess()) {
            val parsed = try {
                response.body<T>()
            } catch (cause: Throwable) {
                // A 2xx reply whose body cannot be decoded as T is reported with an empty message.
                throw ApiFailure.Malformed("", cause)
            }
            // Measured only on a successful, parsed reply.
            (parsed as? MartyrRankingResponse)?.let { clock.observe(it.serverTime) }
            return parsed
        }

        // A body that cannot be decoded must not escape as a raw Ktor exception.
        val envelope = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // The server's own sentence is surfaced as-is when present.
        val message = envelope?.message?.takeIf { it.isNotBlank() }.orEmpty()

        // Any status not matched here, such as 400 or 403, becomes Rejected, with an empty error
        // code when no envelope was decoded.
        throw when (response.status.value) {
            401 -> {
                // A stale session must not stay armed.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(envelope?.error.orEmpty(), message)
        }
    }

}
