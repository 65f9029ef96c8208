package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable

// Shared request helper that sends calls with an optional bearer token and a
// language header, and turns failed replies into ApiFailure values.
class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    private suspend inline fun <reified T> call(
        method: HttpMethod,
        path: String,
        authenticated: Boolean = true,
        noinline block: (HttpRequestBuilder.() -> Unit)? = null,
    ): T {
        val token = if (authenticated) tokens.read() else null
        val response: HttpResponse = try {
            http.request("$root$path") {
                this.method = method
                accept(ContentType.Application.Json)
                // Read on every call, so a language change applies to the next request.
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
                // Runs after the defaults above, so it can override method or headers.
                block?.invoke(this)
            }
        } catch (e: ApiFailure) {
            // Rethrown as is, so a failure raised inside the request is not passed through
            // asFailure a second time.
            throw e
        } catch (e: Throwable) {
            throw asFailure(e)
        }
        return unwrap(response)
    }

    private suspend inline fun <reified T> unwrap(response: HttpResponse): T =
        if (response.status.isSuccess()) {
            try {
                response.body<T>()
            } catch (e: Throwable) {
                // A success reply whose body does not decode to T becomes Malformed, keeping the
                // cause.
                throw ApiFailure.Malformed("", e)
            }
        } else {
            // An error body that is missing or fails to parse gives null here, so both message and
            // key fall back to empty strings.
            val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
            val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
            val key = body?.error.orEmpty()
            // Other non-success codes, such as 400, 403 or 409, become Rejected with the server's
            // error key.
            throw when (response.status.value) {
                401 -> {
                    // The stored token is no longer accepted, so drop it.
                    tokens.write(null)
                    ApiFailure.Unauthorized(message)
                }
                404 -> ApiFailure.NotFound(message)
                in 500..599 -> ApiFailure.ServerError(response.status.value, message)
                else -> ApiFailure.Rejected(key, message)
            }
        }

    // Request payloads

    @Serializable private data class LoginRequest(
        val username: String,
        val password: String,
        val device: String,
    )

}
