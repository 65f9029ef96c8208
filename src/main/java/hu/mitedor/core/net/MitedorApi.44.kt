package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.AbuseFormResponse
import hu.mitedor.core.model.ApiErrorBody
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi(
    private val http: HttpClient,
    /** Base address that request paths are appended to. */
    private val root: String,
    private val tokens: TokenStore,
    /** Value sent as the Accept-Language header. */
    private val nyelv: () -> String,
) {
    // ---- reporting abuse ------------------------------------------------------

    /** Loads the abuse-report form. */
    suspend fun abuseForm(): AbuseFormResponse = ask(HttpMethod.Get, "/local/api/v1/bejelentes")

    /** Sends an abuse report; [ref] is only sent when it is positive. */
    suspend fun reportAbuse(target: String, kind: String, reason: String, ref: Long = 0) {
        action("/local/api/v1/bejelentes") {
            append("target", target)
            append("kind", kind)
            if (ref > 0) append("ref", ref.toString())
            append("reason", reason)
        }
    }

    // ---- the plumbing ---------------------------------------------------------

    /** One request. [path] is appended to [root] as it is. */
    private suspend inline fun <reified T> ask(
        method: HttpMethod,
        path: String,
    ): T = exchange(method, path) { body() }

    private suspend inline fun <T> exchange(
        method: HttpMethod,
        path: String,
        read: HttpResponse.() -> T,
    ): T {
        // The token is read once per request.
        val token = tokens.read()

        val response = try {
            // Plain concatenation: no slash is added or removed, so a root ending in "/" yields
            // "//" before the path.
            http.request(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                // A null or empty token sends no Authorization header, so after a 401 clears the
                // store the next request goes out without one.
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (failure: ApiFailure) {
            // ApiFailure is rethrown unchanged so the catch below does not wrap it a second time.
            throw failure
        } catch (cause: Throwable) {
            // Any other failure while sending is turned into an ApiFailure.
            throw cause.asFailure()
        }

        if (response.status.isSuccess()) {
            return try {
                response.read()
            } catch (cause: Throwable) {
                // A success response whose body cannot be read is reported as malformed.
                throw ApiFailure.Malformed("", cause)
            }
        }
        throw failure(response)
    }

    /** Turns a refusal into what the screen should do about it. */
    private suspend fun failure(response: HttpResponse): ApiFailure {
        // The error body is read on a best-effort basis; if it cannot be read as ApiErrorBody,
        // message and code both fall back to empty strings.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = body?.error.orEmpty()
        // Only the else branch carries the server's error code; 401, 404 and 5xx keep just the
        // message.
        return when (response.status.value) {
            401 -> {
                // The stored token was rejected, so it is cleared.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }
}
