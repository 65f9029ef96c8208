package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.PromosResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

/**
 * A helyi szolgáltatás kliense.
 *
 * Minden hívás elküldi a tárolt tokent, ha az nem üres; 401-es válaszra a kliens
 * törli a tokent.
 *
 * Az akciók lekérésekor a válaszban kapott szerveridőt a kliens átadja a
 * [ServerClock]-nak.
 */
class MitedorApi(
    private val tokens: TokenStore,
    private val clock: ServerClock,
    /** Az aktuális nyelv, minden kérésnél újra lekérve. */
    private val nyelv: () -> String,
    /** A szolgáltatás alapcíme, ehhez fűződnek a végpontok útvonalai. */
    private val root: String,
    private val http: HttpClient,
) {

    /** Él-e a szolgáltatás. */
    suspend fun health(): Boolean = get<HealthResponse>(PATH_HEALTH).healthy

    /** Az aktuális akciók. */
    suspend fun promos(): PromosResponse =
        get<PromosResponse>(PATH_PROMOS).also { clock.observe(it.serverTime) }

    private suspend inline fun <reified T : Any> get(path: String): T {
        val token = token()
        val response = try {
            http.get(root + path) {
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                // A null or empty token sends no bearer header.
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (thrown: Throwable) {
            throw asFailure(thrown)
        }

        if (response.status.isSuccess()) {
            val body = try {
                response.body<T>()
            } catch (thrown: Throwable) {
                // A success status with an undecodable body becomes Malformed rather than a raw
                // exception.
                throw ApiFailure.Malformed("", thrown)
            }
            return body
        }

        // An unreadable error body is ignored, so a failure is still thrown, with an empty message
        // and code.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = body?.error.orEmpty()

        throw when (response.status.value) {
            401 -> {
                // Clearing the token makes later calls go out with no Authorization header until a
                // new token is written.
                tokens.write(null) // a token érvénytelen, töröljük
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }

    private suspend fun token(): String? = tokens.read()

    private companion object {
        const val PATH_HEALTH = "/local/api/v1/health"
        const val PATH_PROMOS = "/local/api/v1/promos"
    }
}
