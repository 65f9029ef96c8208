package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.UnitsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * A hálózati szerződés — a /local/api/v1 végpontok egy helyen.
 * Sikeresen kicsomagolt válasz vagy típusos [ApiFailure].
 */
public class MitedorApi(
    private val http: HttpClient,
    private val root: String,
    private val tokens: TokenStore,
    private val clock: ServerClock,
    private val nyelv: () -> String,
) {
    /**
     * Egységek listája + szervidő (az órát itt szinkronizáljuk). Hibára a szerződés
     * szerinti hibatest tükröződik.
     */
    public suspend fun units(): UnitsResponse {
        val token = tokens.read()
        val response = try {
            http.request(root + "/local/api/v1/village/units") {
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                // A null or empty token sends the request unauthenticated.
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
            }
        } catch (failure: ApiFailure) {
            // Typed failures pass through unchanged; only other throwables go through asFailure.
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (response.status.isSuccess()) {
            val body = try {
                response.body<UnitsResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
            // The clock is updated only after a 2xx body decodes; error responses never move it.
            clock.observe(body.serverTime)
            return body
        }
        // An unreadable error body becomes null, so message and error fall back to "".
        val errorBody = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = errorBody?.message?.takeUnless { it.isBlank() } ?: ""
        val error = errorBody?.error ?: ""
        throw when (response.status.value) {
            401 -> {
                // Az elutasított tokent töröljük.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(error, message)
        }
    }
}
