package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.WorldsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {
    /** `GET /local/api/v1/worlds`. */
    suspend fun worlds(): WorldsResponse = request(HttpMethod.Get, "/local/api/v1/worlds")

    /**
     * Performs a JSON request:
     *  - attaches `Authorization: Bearer <token>` when a session exists;
     *  - decodes a successful body into [Resp] and maps Ktor / serialization
     *    failures to a typed [ApiFailure].
     */
    private suspend inline fun <reified Resp : Any> request(
        method: HttpMethod,
        path: String,
    ): Resp {
        val token = tokens.read()
        val response =
            try {
                http.request {
                    url(root + path)
                    this.method = method
                    accept(ContentType.Application.Json)
                    // Evaluated on every request, so a changed value applies from the next call.
                    header("Accept-Language", nyelv())
                    // A null or empty token sends the request without an Authorization header.
                    if (!token.isNullOrEmpty()) {
                        bearerAuth(token)
                    }
                }
            } catch (failure: ApiFailure) {
                // Caught first so an ApiFailure raised inside the request passes through unchanged
                // instead of being wrapped again by asFailure.
                throw failure
            } catch (other: Throwable) {
                throw other.asFailure()
            }

        if (response.status.isSuccess()) {
            return try {
                response.body<Resp>()
            } catch (other: Throwable) {
                throw ApiFailure.Malformed("", other)
            }
        }

        // Non-2xx: a structured error envelope plus an HTTP status.
        val errorBody = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // A blank message, or an error body that fails to decode, leaves message and code empty.
        val message = errorBody?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = errorBody?.error.orEmpty()
        val status = response.status.value
        throw when {
            status == 401 -> {
                // A 401 drops the stored token.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            status == 404 -> ApiFailure.NotFound(message)
            // Other non-2xx statuses, such as 403 or 409, fall through to Rejected.
            status in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }
}
