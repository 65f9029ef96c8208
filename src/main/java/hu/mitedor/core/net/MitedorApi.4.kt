package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.OkResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

public class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {
    /* ── Auth ─────────────────────────────────────────────────────────────── */

    public suspend fun logout() {
        try {
            val method = HttpMethod.Post
            val path = "/local/api/v1/auth/logout"
            val token = tokens.read()
            val response = try {
                http.request(root + path) {
                    this.method = method
                    accept(ContentType.Application.Json)
                    header("Accept-Language", nyelv())
                    // Without a stored token the request goes out with no Authorization header.
                    if (!token.isNullOrEmpty()) bearerAuth(token)
                }
            } catch (failure: ApiFailure) {
                throw failure
            } catch (t: Throwable) {
                throw t.asFailure()
            }
            if (!response.status.isSuccess()) {
                // The error body may be absent or unparseable; the failure is still thrown, with
                // an empty message and code.
                val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
                val message = body?.message?.takeUnless { it.isBlank() } ?: ""
                val code = body?.error ?: ""
                val status = response.status.value
                throw when {
                    status == 401 -> {
                        // The server no longer accepts the stored token.
                        tokens.write(null)
                        ApiFailure.Unauthorized(message)
                    }
                    status == 404 -> ApiFailure.NotFound(message)
                    status in 500..599 -> ApiFailure.ServerError(response.status.value, message)
                    else -> ApiFailure.Rejected(code, message)
                }
            }
            // Even a success status counts as a failure if the body is not an OkResponse; the
            // finally block still clears the token.
            try {
                response.body<OkResponse>()
            } catch (t: Throwable) {
                throw ApiFailure.Malformed("", t)
            }
        } finally {
            // The session ends locally whether or not the server acknowledged it, so the
            // stored token is always cleared; any failure is still rethrown.
            tokens.write(null)
        }
    }
}
