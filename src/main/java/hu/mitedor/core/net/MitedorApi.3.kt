package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.LoginResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class MitedorApi internal constructor(
    private val tokens: TokenStore,
    /** Aktuális UI-nyelv a `Accept-Language`-hoz. */
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    /** Bejelentkezés: küld; a válaszból a tokent azonnal a tárolóba írja. */
    suspend fun login(username: String, password: String, device: String): LoginResponse {
        val valasz = try {
            http.request("$root/local/api/v1/auth/login") {
                method = HttpMethod.Post
                accept(ContentType.Application.Json)
                // Read on each call, so a language change applies to the next request.
                header("Accept-Language", nyelv())
                contentType(ContentType.Application.Json)
                setBody(LoginRequest(username, password, device))
            }
        } catch (hiba: ApiFailure) {
            // Must stay before the Throwable catch, or an ApiFailure would be wrapped a second
            // time.
            throw hiba
        } catch (tores: Throwable) {
            // Transport errors are mapped to an ApiFailure.
            throw tores.asFailure()
        }
        if (!valasz.status.isSuccess()) {
            // An unreadable error body gives null, so the message and error type fall back to
            // empty strings.
            val hiba = runCatching { valasz.body<ApiErrorBody>() }.getOrNull()
            val uzenet = hiba?.message?.takeIf { it.isNotBlank() } ?: ""
            val tipus = hiba?.error ?: ""
            val kod = valasz.status.value
            throw when {
                // A 401 clears the stored token before throwing, so later calls run without it.
                kod == 401 -> { tokens.write(null); ApiFailure.Unauthorized(uzenet) }
                kod == 404 -> ApiFailure.NotFound(uzenet)
                kod in 500..599 -> ApiFailure.ServerError(kod, uzenet)
                else -> ApiFailure.Rejected(tipus, uzenet)
            }
        }
        val visszajott = try {
            valasz.body<LoginResponse>()
        } catch (tores: Throwable) {
            throw ApiFailure.Malformed("", tores)
        }
        // Only reached after a success status and a decoded body, so a failed login never stores a
        // token.
        tokens.write(visszajott.token)
        return visszajott
    }
}
