package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.TribeRankingResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

// The tribe ranking call: it fetches the ranking with the stored token, maps failed responses
// to ApiFailure values, and clears the token when the server answers 401.
class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {
    suspend fun tribeRanking(offset: Int, limit: Int): TribeRankingResponse =
        get("/local/api/v1/ranking") {
            parameter("mode", "tribe")
            paging(offset, limit)
        }

    private suspend fun get(
        path: String,
        block: (HttpRequestBuilder.() -> Unit)? = null,
    ): TribeRankingResponse {
        val token = tokens.read()
        val response: HttpResponse = try {
            http.prepareGet {
                url("$root$path")
                accept(ContentType.Application.Json)
                // Read on every request, so a language change applies to the next call.
                header(HttpHeaders.AcceptLanguage, nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
                block?.invoke(this)
            }.execute()
        } catch (failure: ApiFailure) {
            // An ApiFailure raised while sending is rethrown unchanged, so it is not converted a
            // second time by asFailure.
            throw failure
        } catch (cause: Throwable) {
            throw cause.asFailure()
        }

        if (response.status.isSuccess()) {
            try {
                return response.body<TribeRankingResponse>()
            } catch (cause: Throwable) {
                throw ApiFailure.Malformed("", cause)
            }
        }

        // An unreadable error body is ignored; reason and code then fall back to empty strings.
        val error: ApiErrorBody? = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val reason = error?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = error?.error.orEmpty()
        when (response.status.value) {
            401 -> {
                // Clearing the stored token means the next request goes out without a bearer
                // header, since empty or null tokens are skipped.
                tokens.write(null)
                throw ApiFailure.Unauthorized(reason)
            }
            404 -> throw ApiFailure.NotFound(reason)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, reason)
        }
        // Any other non-success status, such as 400 or 403, becomes Rejected with the server's
        // error code.
        throw ApiFailure.Rejected(code, reason)
    }
}
