package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.PremiumResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * A Mitedor API kliense.
 *
 * @param tokens   token-tároló.
 * @param clock    szerveróra-szinkron.
 * @param nyelv    aktív felületi nyelv -> `Accept-Language`.
 * @param root     az API alapcíme.
 */
class MitedorApi(
    private val tokens: TokenStore,
    private val clock: ServerClock,
    nyelv: () -> String,
    private val root: String,
    engine: HttpClientEngine? = null,
) {
    private val nyelv: () -> String = nyelv
    private val http: HttpClient = if (engine != null) HttpClient(engine) { commonConfig() } else HttpClient { commonConfig() }

    /**
     * Lekéri a prémium-állapotot. Sikeres válasznál a szerveridőt átadja az órának;
     * 401 esetén törli a tárolt tokent.
     */
    suspend fun premium(): PremiumResponse {
        val method = HttpMethod.Get
        val path = "/local/api/v1/premium"
        val token = tokens.read()
        val response = try {
            http.request(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // With a null or empty token, the request goes out without an Authorization
                // header.
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
            }
        } catch (failure: ApiFailure) {
            // ApiFailure must pass through unchanged; this catch has to stay before the Throwable
            // one, or it would be rewrapped by asFailure().
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        if (response.status.isSuccess()) {
            val result = try {
                response.body<PremiumResponse>()
            } catch (e: Throwable) {
                // A 2xx body that fails to decode becomes Malformed, keeping the cause.
                throw ApiFailure.Malformed("", e)
            }
            // Runs only after the body decoded, so a Malformed response never moves the clock.
            clock.observe(result.serverTime)
            return result
        }

        // A hiba-boríték olvasása nem kötelező; ha nem olvasható, üres üzenettel megy tovább.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // A blank server message is reduced to an empty string.
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val code = body?.error ?: ""
        when (val status = response.status.value) {
            401 -> {
                // The stored token is cleared before throwing, since nothing after the throw runs.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(code, message)
        }
    }
}
