package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.ShareResponse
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
import io.ktor.http.Parameters
import io.ktor.http.ParametersBuilder
import io.ktor.http.isSuccess

class MitedorApi(
    /** Reads / clears the stored token. */
    private val tokens: TokenStore,
    /**
     * The UI language sent as Accept-Language. Read per request. Defaults to the OS locale.
     */
    private val nyelv: () -> String = { java.util.Locale.getDefault().language },
    /** The site root; request paths are appended to it. */
    private val root: String,
    private val http: HttpClient,
) {
    /** Shares a report and returns the server's [ShareResponse]. */
    suspend fun shareReport(id: Long): ShareResponse {
        val form: ParametersBuilder.() -> Unit = {
            append("muvelet", "megoszt")
            append("id", id.toString())
        }
        val token = tokens.read()
        val response = try {
            http.request {
                url("$root/local/api/v1/reports/share")
                method = HttpMethod.Post
                accept(ContentType.Application.Json)
                // The user's chosen UI language, so descriptions come back in it.
                header("Accept-Language", nyelv())
                // Only sent when a token is stored; never an empty Bearer header.
                if (!token.isNullOrEmpty()) bearerAuth(token)
                // FormDataContent sends the fields URL-encoded, for example muvelet=megoszt&id=42.
                setBody(FormDataContent(Parameters.build(form)))
            }
        } catch (failure: ApiFailure) {
            // An ApiFailure raised inside the request is rethrown unchanged instead of going
            // through asFailure.
            throw failure
        } catch (cause: Throwable) {
            // Every other failure while sending, such as a connection error, is rethrown as
            // whatever asFailure returns.
            throw asFailure(cause)
        }

        if (response.status.isSuccess()) {
            return try {
                response.body<ShareResponse>()
            } catch (cause: Throwable) {
                // A 2xx response whose body cannot be read as ShareResponse is reported as
                // Malformed, with the parse error kept as its cause.
                throw ApiFailure.Malformed("", cause)
            }
        }

        val needsSignIn = response.status.value == 401
        // The error body is optional; a missing or unreadable one leaves message and error empty.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // A blank message, for example "  ", becomes "".
        val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
        val error = body?.error ?: ""

        if (needsSignIn) {
            // Clear the stored token, then report the sign-in failure.
            tokens.write(null)
            throw ApiFailure.Unauthorized(message = message)
        }

        // Apart from 401, 404 maps to NotFound, 500 to 599 to ServerError with the status code,
        // and any other non-2xx, for example 403, to Rejected with the server's error code.
        throw when (response.status.value) {
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(error = error, message = message)
        }
    }

    /** Stop sharing a report for the app. */
    suspend fun unshareReport(id: Long) {
        action("/local/api/v1/reports/share") {
            append("muvelet", "visszavon")
            append("id", id.toString())
        }
    }
}
