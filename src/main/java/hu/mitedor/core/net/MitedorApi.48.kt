package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.AcademyResponse
import hu.mitedor.core.model.ApiErrorBody
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class MitedorApi(
    private val tokens: TokenStore,
    private val clock: ServerClock,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {
    /**
     * Fetches the academy data with the stored token and records the server time.
     * Throws the matching [ApiFailure] for any non-2xx response and
     * maps thrown transport exceptions through [asFailure].
     */
    suspend fun academy(): AcademyResponse {
        val method = HttpMethod.Get
        val path = "/local/api/v1/academy"
        val token = tokens.read()

        val response: HttpResponse = try {
            http.prepareRequest {
                url(root + path)
                this.method = method
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // A null or empty token sends no Authorization header.
                if (token != null && token.isNotEmpty()) {
                    bearerAuth(token)
                }
            }.execute()
        } catch (failure: ApiFailure) {
            throw failure
        } catch (thrown: Throwable) {
            throw thrown.asFailure()
        }

        if (response.status.isSuccess()) {
            val decoded = try {
                response.body<AcademyResponse>()
            } catch (parse: Throwable) {
                throw ApiFailure.Malformed("", parse)
            }
            // The clock is updated only after a successful decode; failed responses never reach
            // it.
            clock.observe(decoded.serverTime)
            return decoded
        }

        // An unreadable error body becomes null, so message and code fall back to empty strings
        // and the status still decides the failure.
        val error = runCatching { response.body<ApiErrorBody>() }.getOrNull()

        val message = error?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = error?.error.orEmpty()

        val statusCode = response.status.value
        // A 401 clears the stored token before failing.
        if (statusCode == HttpStatusCode.Unauthorized.value) {
            tokens.write(null)
            throw ApiFailure.Unauthorized(message)
        }

        throw when {
            statusCode == HttpStatusCode.NotFound.value -> ApiFailure.NotFound(message)
            // Every 5xx keeps its numeric status; any other non-2xx, such as 400 or 403, becomes
            // Rejected with the body's error code.
            statusCode in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }
}
