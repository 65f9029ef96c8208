package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.QuickButtonsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {
    suspend fun quickButtons(): QuickButtonsResponse = call(HttpMethod.Get, "/local/api/v1/quick")

    /**
     * The one round-trip primitive: sends the request with the stored token,
     * decodes the answer and maps error answers to [ApiFailure] values.
     */
    private suspend inline fun <reified T : Any> call(
        method: HttpMethod,
        path: String,
    ): T {
        val token = tokens.read()
        val response = try {
            http.request(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                // The language is read on every call, so a change applies to the next request.
                header("Accept-Language", nyelv())
                // A null or empty token sends the request unauthenticated.
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (e: ApiFailure) {
            // An ApiFailure raised inside the request is passed through unchanged instead of being
            // remapped below.
            throw e
        } catch (e: Throwable) {
            // Any other transport failure is mapped to an ApiFailure.
            throw e.asFailure()
        }

        if (response.status.isSuccess()) {
            return try {
                response.body<T>()
            } catch (e: Throwable) {
                // A 2xx answer whose body does not decode as T becomes Malformed.
                throw ApiFailure.Malformed("", e)
            }
        }

        // The error body is best effort: if it cannot be decoded, the message is empty and
        // Rejected gets an empty error code.
        val err = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val msg = err?.message?.takeIf { it.isNotBlank() }.orEmpty()
        throw when (response.status.value) {
            HttpStatusCode.Unauthorized.value -> {
                // A 401 clears the stored token, so later calls go out without an Authorization
                // header until a new token is written.
                tokens.write(null)
                ApiFailure.Unauthorized(msg)
            }
            HttpStatusCode.NotFound.value -> ApiFailure.NotFound(msg)
            in 500..599 -> ApiFailure.ServerError(response.status.value, msg)
            else -> ApiFailure.Rejected(err?.error.orEmpty(), msg)
        }
    }
}
