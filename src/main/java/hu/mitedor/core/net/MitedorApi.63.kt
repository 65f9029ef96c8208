package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.ExchangeResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.http.ParametersBuilder
import io.ktor.http.isSuccess

/**
 * The one HTTP client. It targets the local backend API. It keeps only minimal state: the current
 * language (sent as `Accept-Language`) and the device token (sent as `Authorization: Bearer`
 * once paired).
 */
class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    /** POST the [points] trade-in; returns the grant summary. */
    suspend fun exchangePoints(points: Int): ExchangeResponse {
        val form: ParametersBuilder.() -> Unit = { append("points", points.toString()) }
        val body: HttpRequestBuilder.() -> Unit = { setBody(FormDataContent(Parameters.build(form))) }
        val token = tokens.read()
        // Sends the device Bearer token + language; failures other than ApiFailure are converted.
        val res = try {
            val builder = HttpRequestBuilder()
            builder.url(root + "/local/api/v1/exchange")
            builder.method = HttpMethod.Post
            builder.accept(ContentType.Application.Json)
            builder.header("Accept-Language", nyelv())
            // A null or empty stored token means unpaired, so the request goes out without
            // Authorization.
            if (!token.isNullOrEmpty()) {
                builder.bearerAuth(token)
            }
            // Calls the local `body` lambda declared above, which sets the form-encoded `points`
            // field; it is not the response `body()`.
            builder.body()
            HttpStatement(builder, http).execute()
        } catch (e: ApiFailure) {
            // Rethrown unchanged so the catch-all below does not convert an ApiFailure again.
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        // A 2xx whose JSON fails to decode becomes Malformed with an empty message.
        if (res.status.isSuccess()) return try { res.body<ExchangeResponse>() } catch (e: Throwable) { throw ApiFailure.Malformed("", e) }

        // The error body is best-effort: an unparsable body gives null, and a blank message or
        // missing error becomes an empty string.
        val errorBody = runCatching { res.body<ApiErrorBody>() }.getOrNull()
        val message = errorBody?.message?.takeUnless { it.isBlank() } ?: ""
        val error = errorBody?.error ?: ""
        // Only 401 touches the token store. Every other non-2xx status just maps to a failure
        // type.
        when (res.status.value) {
            401 -> {
                // The stored token was rejected: clear it before reporting.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(res.status.value, message)
            else -> throw ApiFailure.Rejected(error, message)
        }
    }
}
