package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.RestartResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.http.parameters

class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {
    suspend fun restart(password: String, direction: String): RestartResponse {
        val token = tokens.read()
        val response = try {
            http.request {
                url(root + "/local/api/v1/restart")
                method = HttpMethod.Post
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // A null or empty token sends the request with no Authorization header.
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
                setBody(
                    FormDataContent(parameters {
                        append("password", password)
                        append("direction", direction)
                    })
                )
            }
        } catch (failure: ApiFailure) {
            // An ApiFailure raised inside the request is rethrown unchanged, so only other errors
            // are converted by asFailure.
            throw failure
        } catch (e: Throwable) {
            throw asFailure(e)
        }

        if (response.status.isSuccess()) {
            try {
                return response.body<RestartResponse>()
            } catch (e: Throwable) {
                // A success status with a body that does not parse as RestartResponse is reported
                // as Malformed, not as a success.
                throw ApiFailure.Malformed("", e)
            }
        }

        // The error body is optional; an unreadable one is treated as absent.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // A blank server message becomes empty.
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val error = body?.error ?: ""
        val status = response.status.value
        if (status == 401) {
            // The stored token is no longer accepted, so it is dropped.
            tokens.write(null)
            throw ApiFailure.Unauthorized(message)
        }
        // Any other status, including the remaining 4xx codes, becomes Rejected with the server's
        // error code.
        throw when (status) {
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(error, message)
        }
    }

    suspend fun deleteAccount(password: String) {
        action("/local/api/v1/account/delete") { append("password", password) }
        // The token is cleared only if the action returns without throwing.
        tokens.write(null)
    }
}
