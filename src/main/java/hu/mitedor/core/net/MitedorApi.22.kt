package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.AwardsRankingResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi internal constructor(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    suspend fun awardsRanking(offset: Int, limit: Int): AwardsRankingResponse = send(HttpMethod.Get, "/local/api/v1/ranking") {
        parameter("mode", "awards")
        paging(offset, limit)
    }

    // Sends the request with the stored token and maps failed responses to ApiFailure;
    // a 401 response also clears the stored token.
    private suspend inline fun <reified T : Any> send(
        method: HttpMethod,
        value: String,
        noinline extra: (HttpRequestBuilder.() -> Unit)? = null,
    ): T {
        val bearer = tokens.read()
        val response = try {
            http.request {
                url(root + value)
                this.method = method
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                // When the token is null or empty, the request goes out without a bearer header.
                if (!bearer.isNullOrEmpty()) bearerAuth(bearer)
                extra?.invoke(this)
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (cause: Throwable) {
            throw cause.asFailure()
        }
        if (response.status.isSuccess()) {
            return try {
                response.body()
            } catch (cause: Throwable) {
                // A success status with an unreadable body becomes Malformed with an empty
                // message.
                throw ApiFailure.Malformed("", cause)
            }
        }
        // If the error body cannot be parsed, both the message and the code fall back to empty
        // strings rather than masking the status.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = body?.error.orEmpty()
        when (response.status.value) {
            401 -> {
                // The token is cleared before throwing, so later calls send no Authorization
                // header until a new token is written.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(code, message)
        }
    }
}
