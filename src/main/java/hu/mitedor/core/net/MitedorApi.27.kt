package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.VillageViewResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi(
    private val http: HttpClient,
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
) {
    /** Loads the village view. A 401 answer clears the stored token. */
    suspend fun villageView(): VillageViewResponse {
        val method = HttpMethod.Get
        val path = "/local/api/v1/village/view"
        val token = tokens.read()
        val response: HttpResponse = try {
            http.request(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // A null or empty token sends the request without an Authorization header.
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (failure: ApiFailure) {
            // ApiFailure is rethrown unchanged so the catch-all below does not pass it through
            // asFailure again.
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (response.status.isSuccess()) {
            try {
                return response.body<VillageViewResponse>()
            } catch (e: Throwable) {
                // A success status with an undecodable body becomes Malformed, keeping the
                // decoding error as cause.
                throw ApiFailure.Malformed("", e)
            }
        }
        // The error body is optional; an unreadable one is treated as missing.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // A blank message is reduced to an empty string.
        val message = body?.message?.takeIf { !it.isBlank() } ?: ""
        val code = body?.error ?: ""
        when (response.status.value) {
            401 -> {
                // Clearing the token means the next call reads null and sends no Authorization
                // header.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(code, message)
        }
    }
}
