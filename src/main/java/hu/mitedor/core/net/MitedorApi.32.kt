package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.OkResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.http.parameters

class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    /** Selects the world with the given id: POST /local/api/v1/worlds. */
    suspend fun selectWorld(id: String) {
        request<OkResponse>(HttpMethod.Post, "/local/api/v1/worlds") {
            setBody(FormDataContent(parameters { append("world", id) }))
        }
    }

    /**
     * Reified T lets body<T>() choose the decoder at each call site.
     */
    private suspend inline fun <reified T : Any> request(
        method: HttpMethod,
        path: String,
        noinline block: HttpRequestBuilder.() -> Unit = {},
    ): T {
        val held = tokens.read()
        val response = try {
            http.request("${root}$path") {
                this.method = method
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                // A missing or empty token sends no bearer header at all.
                if (held != null && held.isNotEmpty()) bearerAuth(held)
                block()
            }
        } catch (error: ApiFailure) {
            throw error
        } catch (error: Throwable) {
            throw error.asFailure()
        }

        if (response.status.isSuccess()) {
            return try {
                response.call.body<T>()
            } catch (error: Throwable) {
                // A success response whose body does not decode as T becomes Malformed with an
                // empty message.
                throw ApiFailure.Malformed("", error)
            }
        }

        // Prefer ApiErrorBody over the status alone; a body that does not parse
        // still yields a usable failure.
        val body = runCatching { response.call.body<ApiErrorBody>() }.getOrNull()
        // A blank server message is reported as "".
        val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
        val code = body?.error.orEmpty()

        throw when (response.status.value) {
            401 -> {
                // A 401 clears the stored token, so later requests go out without an Authorization
                // header.
                tokens.write(null) // forget the stored token
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }
}
