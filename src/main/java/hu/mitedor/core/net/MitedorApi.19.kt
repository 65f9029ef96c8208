package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.PlayerRankingResponse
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
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {
    /** Fetches one page of the player ranking. */
    suspend fun playerRanking(offset: Int, limit: Int): PlayerRankingResponse =
        get("/local/api/v1/ranking", { parameter("mode", "player"); paging(offset, limit) })

    private suspend inline fun <reified T> get(
        path: String,
        noinline query: (HttpRequestBuilder.() -> Unit)?,
    ): T {
        val response = send(HttpMethod.Get, path, query)
        return parse(response)
    }

    // Builds and executes an authorised request; transport errors are mapped to ApiFailure.
    private suspend inline fun send(
        method: HttpMethod,
        path: String,
        noinline query: (HttpRequestBuilder.() -> Unit)?,
    ): HttpResponse {
        val token = tokens.read()
        return try {
            http.request(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // With a null or empty token the request goes out without an Authorization header.
                if (!token.isNullOrEmpty()) bearerAuth(token)
                query?.invoke(this)
            }
        } catch (e: ApiFailure) {
            // ApiFailure is rethrown unchanged so the catch below does not pass it through
            // asFailure a second time.
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
    }

    private suspend inline fun <reified T> parse(response: HttpResponse): T {
        if (response.status.isSuccess()) {
            // A 2xx body that fails to decode as T becomes Malformed, keeping the decode error as
            // its cause.
            return runCatching { response.body<T>() }.getOrElse { throw ApiFailure.Malformed("", it) }
        }
        // Non-2xx → typed failure, mapped from the best-effort {error,message}.
        val parsed = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // A missing or unreadable error body, or a blank message, leaves both strings empty rather
        // than null.
        val message = parsed?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val error = parsed?.error.orEmpty()
        // Any other non-2xx status, including 3xx and other 4xx codes, becomes Rejected carrying
        // the server's error code.
        when (response.status.value) {
            401 -> {
                // Token rejected → clear it.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(error, message)
        }
    }
}
