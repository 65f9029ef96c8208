package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.OkResponse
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
    // ---- Auth. ----

    /**
     * Revoke a device — form-encoded body. 401/404 hibák is ApiFailure.
     */
    suspend fun revokeDevice(id: String) {
        val token = tokens.read()
        val res = try {
            http.request {
                url(root + "/local/api/v1/auth/devices")
                method = HttpMethod.Post
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // A missing or empty token sends the request without an Authorization header.
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
                setBody(FormDataContent(parameters { append("id", id) }))
            }
        } catch (e: ApiFailure) {
            // Already-typed failures pass through unchanged, so only other errors go through
            // asFailure.
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (!res.status.isSuccess()) {
            // An unreadable error body is ignored; message and error then fall back to empty
            // strings.
            val body = runCatching { res.body<ApiErrorBody>() }.getOrNull()
            val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
            val error = body?.error ?: ""
            // Only 401 clears the stored token; 404 and 5xx get their own failures, anything else
            // is Rejected.
            when (res.status.value) {
                401 -> {
                    // The server no longer accepts the stored token: forget it.
                    tokens.write(null)
                    throw ApiFailure.Unauthorized(message)
                }
                404 -> throw ApiFailure.NotFound(message)
                in 500..599 -> throw ApiFailure.ServerError(res.status.value, message)
                else -> throw ApiFailure.Rejected(error, message)
            }
        }
        // A success status still fails as Malformed when the body does not parse as OkResponse.
        try {
            res.body<OkResponse>()
        } catch (e: Throwable) {
            throw ApiFailure.Malformed("", e)
        }
    }

    val serverRoot: String get() = root

    /** Is a token stored? */
    suspend fun hasToken(): Boolean = !tokens.read().isNullOrEmpty()

}
