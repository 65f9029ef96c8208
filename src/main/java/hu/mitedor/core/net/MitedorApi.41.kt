package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.SupportListResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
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

    suspend fun support(): SupportListResponse = execute(HttpMethod.Get, "/local/api/v1/support")

    private suspend inline fun <reified T : Any> execute(
        method: HttpMethod,
        path: String,
    ): T {
        val response = send(method, path)
        if (response.status.isSuccess()) {
            return try {
                response.body<T>()
            } catch (t: Throwable) {
                // A 2xx response whose body cannot be decoded as T becomes Malformed with an empty
                // message.
                throw ApiFailure.Malformed("", t)
            }
        }
        // A missing or undecodable error body is tolerated, and a blank message counts as absent.
        // Message and code then fall back to empty strings.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.ifBlank { null }.orEmpty()
        val code = body?.error.orEmpty()
        // 401 and 404 are matched before the 5xx range. Every other non-2xx status, including 3xx,
        // ends as Rejected.
        when (response.status.value) {
            401 -> {
                // An unauthorized response clears the stored token.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
        }
        if (response.status.value in 500..599) {
            throw ApiFailure.ServerError(response.status.value, message)
        }
        throw ApiFailure.Rejected(code, message)
    }

    private suspend fun send(
        method: HttpMethod,
        path: String,
    ): HttpResponse {
        val token = tokens.read()
        return try {
            http.prepareRequest {
                url("$root$path")
                this.method = method
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                // A null or empty token sends the request without an Authorization header.
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }.execute()
        } catch (failure: ApiFailure) {
            throw failure
        } catch (t: Throwable) {
            throw asFailure(t)
        }
    }

}
