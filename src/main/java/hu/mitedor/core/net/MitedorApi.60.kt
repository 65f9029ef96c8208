package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.RelicsResponse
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

class MitedorApi internal constructor(
    private val tokens: TokenStore,
    /**
     * Az `Accept-Language` fejléc értéke; kérésenként olvassuk.
     */
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    /**
     * Lekérdezi a relic listát.
     *
     * @throws ApiFailure hiba esetén.
     */
    suspend fun relics(): RelicsResponse = call(HttpMethod.Get, "/local/api/v1/relics")

    /**
     * Elküldi a kérést a tárolt tokennel, és a választ [T]-ként adja vissza.
     *
     * @throws ApiFailure hiba esetén
     */
    private suspend inline fun <reified T> call(
        method: HttpMethod,
        path: String,
    ): T {
        // Read once per call; a null or empty token sends the request without an Authorization
        // header.
        val token = tokens.read()
        val response: HttpResponse = try {
            http.request(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
            }
        } catch (known: ApiFailure) {
            // Rethrown as is, so an ApiFailure raised during the request is not passed through
            // `asFailure` again.
            throw known
        } catch (thrown: Throwable) {
            // A KAPCSOLAT hibákat mappeljük itt.
            throw asFailure(thrown)
        }

        if (response.status.isSuccess()) {
            try {
                return response.body()
            } catch (decode: Throwable) {
                // A 2xx response whose body cannot be decoded as T is reported as Malformed,
                // keeping the decoder error as cause.
                throw ApiFailure.Malformed(
                    message = "",
                    cause = decode,
                )
            }
        }

        // Hibás válasz: a hibatörzs olvasása nem kötelező.
        val err = try {
            // A missing or undecodable error body yields null, so message and code fall back to
            // empty strings.
            response.body<ApiErrorBody>()
        } catch (e: Throwable) {
            null
        }
        val message = err?.message?.takeIf { it.isNotBlank() }
            ?: ""
        val code = err?.error ?: ""

        // Any other status, including 3xx and 4xx other than 401 and 404, becomes Rejected
        // carrying the error code.
        throw when (response.status.value) {
            // A 401 clears the stored token before throwing, so the next call's `tokens.read()`
            // sees null and sends no bearer header.
            401 -> {
                // Érvénytelen token: töröljük.
                tokens.write(null)
                ApiFailure.Unauthorized(message = message)
            }
            404 -> ApiFailure.NotFound(message = message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code = code, message = message)
        }
    }
}
