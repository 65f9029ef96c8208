package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.InventoryResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.http.ParametersBuilder
import io.ktor.http.isSuccess

class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    /** Posts a "use" action for the item [key] to the inventory endpoint. */
    suspend fun useItem(key: String): InventoryResponse {
        val form: ParametersBuilder.() -> Unit = {
            append("action", "use")
            append("key", key)
        }
        val token = tokens.read()
        val response = try {
            http.request(root + "/local/api/v1/inventory") {
                method = HttpMethod.Post
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // A null or empty token sends no Authorization header.
                if (!token.isNullOrEmpty()) bearerAuth(token)
                setBody(FormDataContent(Parameters.build(form)))
            }
        } catch (failure: ApiFailure) {
            // An ApiFailure is rethrown unchanged so that asFailure never wraps it a second time.
            throw failure
        } catch (e: Throwable) {
            throw asFailure(e)
        }
        if (response.status.isSuccess()) {
            return try {
                response.body<InventoryResponse>()
            } catch (e: Throwable) {
                // A 2xx response whose body fails to decode becomes Malformed rather than a
                // transport failure.
                throw ApiFailure.Malformed("", e)
            }
        }
        // A missing or unparsable error body is ignored, leaving the message and code empty
        // instead of masking the HTTP status.
        val error = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = error?.message?.takeIf { !it.isBlank() } ?: ""
        val code = error?.error ?: ""
        // 404 and any 5xx have their own failures, and every other non-2xx status becomes Rejected
        // with the server's error code.
        throw when (val status = response.status.value) {
            401 -> {
                // The stored token is no longer accepted, so it is cleared before failing.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }

}
