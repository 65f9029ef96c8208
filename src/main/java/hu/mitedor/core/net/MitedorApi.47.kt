package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.FlagsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

// Sends an authorized GET to the local flags endpoint and returns the decoded
// reply, or maps the failure to an ApiFailure.
class MitedorApi(
    private val http: HttpClient,
    private val tokens: TokenStore,
    private val root: String,
    private val nyelv: () -> String,
) {
    suspend fun flags(): FlagsResponse = request(HttpMethod.Get, FLAGS_PATH)

    /**
     * Runs one request and reads the JSON reply as [reply], or throws the
     * matching [ApiFailure]. A success reply that cannot be read as [reply]
     * is reported as [ApiFailure.Malformed].
     */
    private suspend inline fun <reified reply : Any> request(
        method: HttpMethod,
        path: String,
    ): reply {
        // A null or empty token sends the request without an Authorization header.
        val token = tokens.read()
        val call =
            try {
                // Plain concatenation joins the two, so a root ending in "/" gives a doubled
                // slash.
                http.prepareRequest(root + path) {
                    this.method = method
                    accept(ContentType.Application.Json)
                    // nyelv is called on every request, so a language change applies to the next
                    // call.
                    header(HttpHeaders.AcceptLanguage, nyelv())
                    if (!token.isNullOrEmpty()) bearerAuth(token)
                }.execute()
            } catch (cause: ApiFailure) {
                // ApiFailure is rethrown unchanged so the catch-all below does not convert it a
                // second time.
                throw cause
            } catch (cause: Throwable) {
                throw cause.asFailure()
            }

        if (call.status.isSuccess()) {
            return try {
                call.body<reply>()
            } catch (cause: Throwable) {
                throw ApiFailure.Malformed("", cause)
            }
        }

        // The error body is read on a best-effort basis. An empty or unreadable body gives null,
        // so the message and code fall back to empty strings.
        val error = runCatching { call.body<ApiErrorBody>() }.getOrNull()
        val message = error?.message.orEmpty().ifBlank { "" }
        val code = error?.error.orEmpty()
        val failure: Throwable =
            when (call.status.value) {
                // The bearer was rejected: clear the stored token before
                // reporting Unauthorized.
                401 -> {
                    tokens.write(null)
                    ApiFailure.Unauthorized(message)
                }
                404 -> ApiFailure.NotFound(message)
                in 500..599 -> ApiFailure.ServerError(call.status.value, message)
                else -> ApiFailure.Rejected(code, message)
            }
        throw failure
    }

    private companion object {
        const val FLAGS_PATH = "/local/api/v1/flags"
    }
}
