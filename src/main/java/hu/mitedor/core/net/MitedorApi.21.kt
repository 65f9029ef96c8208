package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.WorldRankingResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String?,
    private val root: String,
    private val http: HttpClient,
) {
    /** A világ ranglistája (uralom mód). */
    suspend fun worldRanking(): WorldRankingResponse =
        request("/local/api/v1/ranking") { parameter("mode", "dominance") }

    /** Alap kérés a tárolt tokennel; a sikertelen válaszokat ApiFailure-ré alakítja. */
    private suspend inline fun <reified T> request(
        path: String,
        method: HttpMethod = HttpMethod.Get,
        authorize: (HttpRequestBuilder.() -> Unit)? = null,
    ): T {
        val token = tokens.read()
        val response = try {
            http.prepareRequest {
                url("$root$path")
                this.method = method
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
                authorize?.invoke(this)
            }.execute()
        } catch (failure: ApiFailure) {
            // An ApiFailure is rethrown unchanged so the generic branch below does not wrap it a
            // second time.
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (response.status.isSuccess()) {
            return try {
                response.body<T>()
            } catch (e: Throwable) {
                // A success status with an unreadable body becomes Malformed, keeping the cause.
                throw ApiFailure.Malformed("", e)
            }
        }
        // Reading the error body is best effort: if it cannot be parsed, message and code both
        // fall back to empty.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val code = body?.error.orEmpty()
        when (response.status.value) {
            // Lejárt token: töröljük a tárolóból.
            401 -> {
                // The token is cleared before throwing, so the next request sends no bearer
                // header.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }

            404 -> {
                throw ApiFailure.NotFound(message)
            }

            in 500..599 -> {
                throw ApiFailure.ServerError(response.status.value, message)
            }

            else -> {
                // Every other non-success status, such as 400 or 403, becomes Rejected with the
                // server's error code.
                throw ApiFailure.Rejected(code, message)
            }
        }
    }

}
