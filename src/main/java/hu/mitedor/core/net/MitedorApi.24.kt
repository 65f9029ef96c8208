package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.KillRankingResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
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
    /// Kill-ranglista `kill_player` módban, lapozva.
    suspend fun killRanking(offset: Int, limit: Int): KillRankingResponse {
        return call("/local/api/v1/ranking", token = tokens.read()) {
            parameter("mode", "kill_player")
            paging(offset, limit)
        }
    }

    private suspend inline fun <reified T : Any> call(
        path: String,
        token: String? = null,
        crossinline extra: HttpRequestBuilder.() -> Unit = {},
    ): T {
        val response = send(path, HttpMethod.Get, token, extra)
        if (!response.status.isSuccess()) {
            // An error body that fails to parse yields null, so message and error fall back to
            // empty strings rather than masking the status.
            val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
            val message = body?.message?.takeUnless { it.isBlank() } ?: ""
            val error = body?.error ?: ""
            throw when (response.status.value) {
                401 -> {
                    // A tárolt token törlése.
                    tokens.write(null)
                    ApiFailure.Unauthorized(message)
                }
                404 -> ApiFailure.NotFound(message)
                in 500 until 600 -> ApiFailure.ServerError(response.status.value, message)
                else -> ApiFailure.Rejected(error, message)
            }
        }
        // A success status with a body that cannot be decoded as T surfaces as Malformed, keeping
        // the cause.
        return try { response.body<T>() } catch (cause: Throwable) {
            throw ApiFailure.Malformed("", cause)
        }
    }

    private suspend inline fun send(
        path: String,
        method: HttpMethod,
        token: String?,
        crossinline extra: HttpRequestBuilder.() -> Unit,
    ): HttpResponse = try {
        http.prepareRequest {
            url("$root$path")
            this.method = method
            accept(ContentType.Application.Json)
            header(HttpHeaders.AcceptLanguage, nyelv())
            // Both null and empty tokens skip bearer auth.
            if (!token.isNullOrEmpty()) bearerAuth(token)
            extra()
        }.execute()
    } catch (failure: ApiFailure) {
        // An ApiFailure is rethrown unchanged so asFailure never wraps it a second time.
        throw failure
    } catch (cause: Throwable) {
        throw cause.asFailure()
    }
}
