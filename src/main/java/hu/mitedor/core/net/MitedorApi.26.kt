package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.QuestsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi internal constructor(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    /**
     * `GET /local/api/v1/quests`. Sends the stored token when there is one.
     * Throws [ApiFailure.Unauthorized] on 401 and clears the stored token.
     */
    suspend fun quests(): QuestsResponse {
        val token = tokens.read()
        val response = try {
            val builder = HttpRequestBuilder().apply {
                url(root + "/local/api/v1/quests")
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                // Read on every call, so a language change applies to the next request.
                header("Accept-Language", nyelv())
                // A null or empty token means no Authorization header is sent.
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
            }
            HttpStatement(builder, http).execute()
        } catch (failure: ApiFailure) {
            // ApiFailure is rethrown unchanged so an existing failure is not passed through
            // asFailure again.
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        if (response.status.isSuccess()) {
            return try {
                response.body<QuestsResponse>()
            } catch (e: Throwable) {
                // A 2xx body that cannot be parsed becomes Malformed, keeping the cause.
                throw ApiFailure.Malformed("", e)
            }
        }

        // The error body is optional; an unreadable one is treated as absent.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // A blank message is reduced to an empty string.
        val message = body?.message?.takeUnless { it.isBlank() }.orEmpty()
        val errorCode = body?.error.orEmpty()
        when (response.status.value) {
            401 -> {
                // The token is cleared before throwing, so the next call goes out without a bearer
                // header.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(errorCode, message)
        }
    }
}
