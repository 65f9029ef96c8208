package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.InventoryResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * The local API client. Versioned under `/local/api/v1`; sends `Accept-Language` and the bearer
 * token read from the [TokenStore] at call time. Error bodies are mapped to [ApiFailure],
 * distinguishing 4xx from 5xx.
 */
class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String = "http://127.0.0.1:8038",
    private val http: HttpClient = defaultHttpClient(),
) {

    /**
     * `GET /local/api/v1/inventory` — the whole inventory. A 404 throws [ApiFailure.NotFound];
     * a 401 clears the stored token and throws [ApiFailure.Unauthorized].
     */
    suspend fun inventory(): InventoryResponse {
        val method = HttpMethod.Get
        val path = "/local/api/v1/inventory"
        val token = tokens.read()
        val response: HttpResponse = try {
            http.request(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // A null or empty token sends no Authorization header.
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
            }
        } catch (e: ApiFailure) {
            // Caught before Throwable so an ApiFailure raised inside the request passes through
            // unchanged instead of being converted again.
            throw e
        } catch (e: Throwable) {
            // Transport errors are converted to the API's own failure type
            throw e.asFailure()
        }
        if (response.status.isSuccess()) {
            @Suppress("TooGenericExceptionCaught")
            try {
                return response.body()
            } catch (e: Throwable) {
                // A success status whose body does not decode is reported as Malformed, keeping
                // the decode error as cause.
                throw ApiFailure.Malformed("", e)
            }
        }
        @Suppress("TooGenericExceptionCaught")
        val error = try {
            // An unreadable error body becomes null, so message and code fall back to empty
            // strings and the status alone picks the failure.
            response.body<ApiErrorBody>()
        } catch (ignored: Throwable) {
            null
        }
        val message = error?.message?.takeIf { it.isNotBlank() } ?: ""
        val code = error?.error.orEmpty()
        when (response.status.value) {
            401 -> {
                // The stored token is cleared before throwing.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(code, message)
        }
    }

}
