package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.OkResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.ParametersBuilder
import io.ktor.http.isSuccess
import io.ktor.http.parameters

public class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    /**
     * Performs an action endpoint: `POST` with a form body, attaches the
     * stored bearer token and the language, expects an [OkResponse].
     */
    private suspend fun action(path: String, form: ParametersBuilder.() -> Unit) {
        val token = tokens.read()
        val response = try {
            http.request {
                url(root + path)
                method = HttpMethod.Post
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // A null or empty stored token sends no Authorization header.
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
                setBody(FormDataContent(parameters(form)))
            }
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        if (response.status.isSuccess()) {
            try {
                // The body is decoded only to check that it parses; a success status with an
                // unreadable body becomes Malformed.
                response.body<OkResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
            return
        }

        // Error bodies are optional; an unreadable one falls back to empty text.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // A blank message is reduced to empty text.
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val error = body?.error ?: ""
        when (response.status.value) {
            401 -> {
                // The stored token was rejected, so it is dropped.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500 until 600 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(error, message)
        }
    }
}
