package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.VillageInfoResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {
    /** Village info for the given village id. */
    suspend fun villageInfo(id: Long): VillageInfoResponse = send(HttpMethod.Get, "/local/api/v1/village/info") {
        parameter("id", id)
    }

    /** Sends a request and decodes the reply, or turns an error reply into an [ApiFailure]. */
    private suspend inline fun <reified T> send(
        method: HttpMethod,
        path: String,
        content: (HttpRequestBuilder.() -> Unit)? = null,
    ): T {
        val token = tokens.read()
        val resp: HttpResponse = try {
            http.request(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                // With no stored token, or an empty one, no Authorization header is sent.
                if (!token.isNullOrEmpty()) bearerAuth(token)
                content?.invoke(this)
            }
        } catch (failure: ApiFailure) {
            // An ApiFailure raised during the request is rethrown unchanged, so the catch-all
            // below never converts it a second time.
            throw failure
        } catch (cause: Throwable) {
            throw cause.asFailure()
        }

        if (resp.status.isSuccess()) {
            return try {
                resp.body()
            } catch (cause: Throwable) {
                // A 2xx reply whose body cannot be decoded as T becomes Malformed.
                throw ApiFailure.Malformed("", cause)
            }
        }

        // An error reply whose body is missing or not an ApiErrorBody still fails, with empty code
        // and message.
        val envelope = try {
            resp.body<ApiErrorBody>()
        } catch (_: Throwable) {
            null
        }
        // A blank server message counts as absent.
        val message = envelope?.message?.takeIf { it.isNotBlank() } ?: ""
        val code = envelope?.error ?: ""
        throw when (resp.status.value) {
            401 -> {
                // A rejected token is cleared before the failure is reported.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(resp.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }

}
