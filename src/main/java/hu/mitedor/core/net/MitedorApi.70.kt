package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.Parameters
import io.ktor.http.ParametersBuilder
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class MitedorApi(
    baseUrl: String,
    engineFactory: HttpClientEngineFactory<*>,
    private val tokens: TokenStore,
    private val nyelv: () -> String = { "hu" },
    json: Json = MitedorJson,
) {
    private val root = baseUrl.trimEnd('/') + "/api/v1"

    @PublishedApi
    internal val http = HttpClient(engineFactory as HttpClientEngineFactory<HttpClientEngineConfig>) {
        // Non-2xx replies must come back as responses rather than exceptions, so callForm can map
        // the status codes itself.
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
    }

    /** Posts a form to [path] and decodes the reply as [T]; error replies are thrown as [ApiFailure]. */
    private suspend inline fun <reified T : Any> callForm(
        path: String,
        crossinline form: ParametersBuilder.() -> Unit,
    ): T {
        val stored = tokens.read()
        // An ApiFailure passes through unchanged, and every other transport error is converted
        // with asFailure.
        val response = try {
            http.post("$root$path") {
                accept(ContentType.Application.Json)
                // The language is read on every request, so a change applies from the next call.
                header(HttpHeaders.AcceptLanguage, nyelv())
                // With a null or empty token, no Authorization header is sent.
                if (!stored.isNullOrEmpty()) bearerAuth(stored)
                setBody(FormDataContent(Parameters.build { form() }))
            }
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (response.status.isSuccess()) {
            return try {
                response.body<T>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
        }
        // An unreadable error body gives null, so code and message fall back to empty strings.
        val parsed = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val code = parsed?.error.orEmpty()
        val message = parsed?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val failure: ApiFailure = when (response.status.value) {
            // The stored token was refused, so it is dropped before reporting.
            401 -> { tokens.write(null); ApiFailure.Unauthorized(message) }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
        throw failure
    }

}
