package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.VacationResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi(
    private val root: String,
    private val tokens: TokenStore,
    private val http: HttpClient,
    private val nyelv: () -> String,
) {
    suspend fun vacation(): VacationResponse {
        val method = HttpMethod.Get
        val path = "/local/api/v1/vacation"
        val token = tokens.read()
        val response = try {
            http.request(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                // The language is read on every call, so a change applies to the next request.
                header("Accept-Language", nyelv())
                // With no stored token, or an empty one, no Authorization header is sent.
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (e: ApiFailure) {
            // An ApiFailure raised inside the request is rethrown unchanged instead of being
            // wrapped again by asFailure.
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (response.status.isSuccess()) {
            try {
                return response.body<VacationResponse>()
            } catch (t: Throwable) {
                // A success status whose body does not decode as VacationResponse is reported as
                // Malformed, keeping the cause.
                throw ApiFailure.Malformed("", t)
            }
        }
        // An unreadable error body leaves the message and the error code empty
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // A blank message is treated as empty.
        val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
        val error = body?.error ?: ""
        // Any other non-success status, such as 403, ends as Rejected carrying the server's error
        // code.
        when (response.status.value) {
            401 -> {
                // The stored token was rejected, so it is cleared
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(error, message)
        }
    }

    suspend fun setLanguage(code: String) {
        action("/local/api/v1/language") { append("nyelv", code) }
    }

    suspend fun requestVacation(days: Int) {
        action("/local/api/v1/vacation") {
            append("muvelet", "ker")
            append("napok", days.toString())
        }
    }

    suspend fun cancelVacation() {
        action("/local/api/v1/vacation") { append("muvelet", "vissza") }
    }
}
