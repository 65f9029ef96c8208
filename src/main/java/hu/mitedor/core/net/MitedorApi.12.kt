package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.StatsHistoryResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

public class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {
    public suspend fun statsHistory(name: String?): StatsHistoryResponse =
        doGet("/local/api/v1/stats/history") {
            // A null name leaves the parameter out.
            name?.let { parameter("name", it) }
        }

    /**
     * One authenticated GET. The stored token is read per request and sent as bearer when present;
     * a 401 clears the stored token and surfaces as Unauthorized, other failed statuses map to the
     * matching ApiFailure.
     */
    private suspend inline fun <reified T> doGet(
        path: String,
        crossinline params: HttpRequestBuilder.() -> Unit = {},
    ): T {
        val token = tokens.read()
        val response = runCall {
            http.get {
                url("$root$path")
                accept(ContentType.Application.Json)
                // nyelv is called on every request, so the header follows its current value.
                header(HttpHeaders.AcceptLanguage, nyelv())
                // A null or empty token sends no Authorization header.
                if (!token.isNullOrEmpty()) bearerAuth(token)
                params()
            }
        }
        if (response.status.isSuccess()) {
            // A body that fails to decode becomes Malformed, with the decoding error kept as the
            // cause.
            return runCatching { response.body<T>() }
                .getOrElse { throw ApiFailure.Malformed("", it) }
        } else {
            // An unreadable error body is tolerated; code and message then fall back to empty
            // strings.
            val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
            val code = body?.error.orEmpty()
            val message = body?.message?.takeIf { it.isNotBlank() }.orEmpty()
            when (response.status.value) {
                401 -> {
                    // Clearing the stored token makes later requests go out without a bearer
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
}
