package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.MeResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi(
    private val tokens: TokenStore,
    private val clock: ServerClock,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    /** `GET /local/api/v1/me`. */
    suspend fun me(): MeResponse = getMediumJson("/local/api/v1/me")

    /**
     * `GET` of a JSON body with the stored Bearer. A 2xx is decoded to [MeResponse] and feeds
     * the [ServerClock]; an `ApiErrorBody` reply is mapped onto the [ApiFailure] hierarchy.
     *
     * @throws ApiFailure on a failed request, an error status, or an undecodable body.
     */
    private suspend inline fun getMediumJson(path: String): MeResponse {
        val token = tokens.read()

        val response: HttpResponse = try {
            HttpStatement(
                HttpRequestBuilder().apply {
                    url(root + path)
                    method = HttpMethod.Get
                    accept(ContentType.Application.Json)
                    // The language is read on every request, so a change applies from the next
                    // call.
                    header(HttpHeaders.AcceptLanguage, nyelv())
                    // A null or empty token sends no Authorization header at all.
                    if (!token.isNullOrEmpty()) bearerAuth(token)
                },
                http,
            ).execute()
        } catch (f: ApiFailure) {
            // ApiFailure is rethrown unchanged so it is not passed through asFailure a second
            // time. Every other throwable is converted.
            throw f
        } catch (t: Throwable) {
            throw t.asFailure()
        }

        if (response.status.isSuccess()) {
            val body = try {
                response.body<MeResponse>()
            } catch (t: Throwable) {
                throw ApiFailure.Malformed("", t)
            }
            // The clock sees only a fully decoded 2xx body. A Malformed reply never updates it.
            clock.observe(body.serverTime)
            return body
        }

        // An error body that cannot be decoded gives null here. The failure is still thrown, with
        // an empty message and error name.
        val apiError = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // A blank server message is normalised to an empty string.
        val message = apiError?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val errorName = apiError?.error.orEmpty()
        throw when (response.status.value) {
            401 -> {
                // The stored token was rejected, so drop it.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(errorName, message)
        }
    }
}
