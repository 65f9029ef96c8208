package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.LoginResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {
    // ----- Authentikacio ----------------------------------------------------

    /** Regisztracio; sikeres hivasnal a tokent a tokentarba is irja. */
    suspend fun register(
        username: String,
        password: String,
        device: String?,
    ): LoginResponse {
        val response: HttpResponse =
            try {
                http.request {
                    url(root + "/local/api/v1/auth/register")
                    method = HttpMethod.Post
                    accept(ContentType.Application.Json)
                    // nyelv is called on each request, so a changed value applies from the next
                    // call.
                    header("Accept-Language", nyelv())
                    contentType(ContentType.Application.Json)
                    setBody(LoginRequest(username, password, device))
                }
            } catch (failure: ApiFailure) {
                // An ApiFailure already raised passes through unchanged; every other throwable is
                // converted once by asFailure.
                throw failure
            } catch (e: Throwable) {
                throw e.asFailure()
            }

        if (!response.status.isSuccess()) {
            // An unreadable error body is treated as absent, so the status still maps to a
            // failure, with message and code both empty.
            val error = runCatching { response.body<ApiErrorBody>() }.getOrNull()
            val message = error?.message?.takeUnless { it.isBlank() } ?: ""
            val code = error?.error ?: ""
            when (val status = response.status.value) {
                401 -> {
                    // An unauthorized answer invalidates the stored token.
                    tokens.write(null)
                    throw ApiFailure.Unauthorized(message)
                }
                404 -> throw ApiFailure.NotFound(message)
                in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
                else -> throw ApiFailure.Rejected(code, message)
            }
        }

        // The token is written only after the body decodes; if decoding fails, Malformed is thrown
        // and the store is left as it was.
        return runCatching { response.body<LoginResponse>() }
            .getOrElse { throw ApiFailure.Malformed("", it) }
            .also { tokens.write(it.token) }
    }
}
