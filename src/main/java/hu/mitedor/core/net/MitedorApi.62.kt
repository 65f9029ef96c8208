package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.ExchangeResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    suspend fun exchange(): ExchangeResponse = getAndDecode("/local/api/v1/exchange")

    // ----------------------------------------------------------------- transport

    // Sends a GET to root + path and decodes the reply, or maps an error reply to an ApiFailure.
    private suspend inline fun <reified T> getAndDecode(
        path: String,
    ): T {
        val token = tokens.read()
        val response = try {
            http.get(root + path) {
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                // With no stored token, or an empty one, the request is sent without an
                // Authorization header.
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (failure: ApiFailure) {
            // An ApiFailure is rethrown as is, so the catch-all below does not pass it through
            // asFailure a second time.
            throw failure
        } catch (failure: Throwable) {
            throw asFailure(failure)
        }

        val status = response.status.value
        if (response.status.isSuccess()) {
            return try {
                response.body<T>()
            } catch (failure: Throwable) {
                throw ApiFailure.Malformed("", failure)
            }
        }

        // A missing or undecodable error body is tolerated, and message and code then fall back to
        // empty strings.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.ifBlank { null }.orEmpty()
        val code = body?.error.orEmpty()

        when (status) {
            401 -> {
                tokens.write(null) // a rejected token is cleared
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
        }
        // Any other non-success status, such as 400 or 403, becomes Rejected with the server's
        // error code.
        if (status in 500..599) throw ApiFailure.ServerError(status, message)
        throw ApiFailure.Rejected(code, message)
    }

}
