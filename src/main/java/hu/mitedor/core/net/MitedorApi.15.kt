package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.MailMessage
import hu.mitedor.core.model.MailOneResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * A Mitedor *alkalmazás-API*-jának (`/local/api/vX/...`) Ktor-kliense.
 *
 * ## Hibakezelés
 * A hívások hiba esetén [ApiFailure]-t dobnak; a kapcsolati és egyéb hibák is [ApiFailure]-ré
 * alakulnak.
 *
 * ## 401 kezelése
 * Ha egy hívás **hitelesítési hibát** ad, a kliens **törli a tárolt tokent**, majd
 * [ApiFailure.Unauthorized]-t dob.
 */
class MitedorApi(
    /** Az a hely, ahol a token tárolódik; 401 esetén innen törlődik. */
    private val tokens: TokenStore,
    /** Az `Accept-Language` fejlécben küldött nyelv. */
    private val nyelv: () -> String,
    /** Az API gyökere; minden útvonal ehhez fűződik. */
    private val root: String,
    /** A kérésekhez használt HTTP-kliens. */
    private val http: HttpClient,
) {

    /** Egyetlen levél lekérése azonosító alapján. */
    suspend fun message(id: Long): MailMessage {
        val method = HttpMethod.Get
        val path = "/local/api/v1/mail"
        val block: (HttpRequestBuilder.() -> Unit)? = { parameter("id", id) }
        val token = tokens.read()
        val response: HttpResponse = try {
            val builder = HttpRequestBuilder()
            // The path is appended as-is, so a root ending in "/" yields "//local/api/v1/mail".
            builder.url(root + path)
            builder.method = method
            builder.accept(ContentType.Application.Json)
            builder.header("Accept-Language", nyelv())
            // A null or empty token sends the request without a bearer header instead of an empty
            // one.
            if (!token.isNullOrEmpty()) {
                builder.bearerAuth(token)
            }
            block?.invoke(builder)
            HttpStatement(builder, http).execute()
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        if (response.status.isSuccess()) {
            val parsed = try {
                response.body<MailOneResponse>()
            } catch (e: Throwable) {
                // A success status whose body does not parse as MailOneResponse is reported as
                // Malformed, not as a connection failure.
                throw ApiFailure.Malformed("", e)
            }
            return parsed.message
        }

        // Hibás válasz: a szerver hibatörzse nem kötelező, ezért a feldolgozás hibája nem végzetes.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // A blank server message is replaced with the empty string.
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val error = body?.error ?: ""
        throw when (val code = response.status.value) {
            401 -> {
                // The stored token is cleared before throwing, so later calls read null and send
                // no Authorization header.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(error, message)
        }
    }
}
