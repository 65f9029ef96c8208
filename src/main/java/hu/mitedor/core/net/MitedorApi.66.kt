package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.EventsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * A helyi szerver API-jának kliense.
 *
 * Minden kérés JSON-t vár, a felhasználó nyelvét az `Accept-Language` fejlécben küldi,
 * és ha van tárolt hozzáférési token, azt `Authorization: Bearer …` fejlécként csatolja.
 * A válasz `serverTime` pecsétjét a [ServerClock] kapja.
 */
public class MitedorApi(
    private val tokens: TokenStore,
    private val clock: ServerClock,
    /** A felhasználó nyelve; az `Accept-Language` fejlécbe kerül. */
    private val nyelv: () -> String,
    /** A bázis-URL, amely elé az útvonalak fűződnek. */
    private val root: String,
    private val http: HttpClient,
) {
    /**
     * Lekéri az eseményeket (`GET /local/api/v1/events`).
     *
     * Hibás válasznál a szerver hibatörzséből [ApiFailure]-t dob; 401 esetén előbb
     * törli a tárolt tokent.
     */
    public suspend fun events(): EventsResponse {
        val method = HttpMethod.Get
        val utvonal = "/local/api/v1/events"
        // The token is read once per call; a null or empty value sends the request without an
        // Authorization header.
        val token = tokens.read()
        val valasz: HttpResponse = try {
            http.request {
                url(root + utvonal)
                this.method = method
                accept(ContentType.Application.Json)
                // nyelv() is evaluated on every request, so a language change applies to the next
                // call.
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
            }
        } catch (failure: ApiFailure) {
            // An ApiFailure is rethrown as is, so only other exceptions go through asFailure.
            throw failure
        } catch (cause: Throwable) {
            throw cause.asFailure()
        }

        if (valasz.status.isSuccess()) {
            // A body that does not decode becomes Malformed, and the clock is not updated.
            val esemenyek = runCatching { valasz.body<EventsResponse>() }
                .getOrElse { cause -> throw ApiFailure.Malformed("", cause) }
            // a szerver idejét a válasz pecsétje alapján rögzítjük
            clock.observe(esemenyek.serverTime)
            return esemenyek
        }

        // a hibatörzs olvasása nem kötelező: ha nem értelmezhető, üres üzenettel megyünk tovább
        val hiba = runCatching { valasz.body<ApiErrorBody>() }.getOrNull()
        // A blank server message is treated the same as a missing one.
        val uzenet = hiba?.message?.takeUnless { it.isBlank() } ?: ""
        val kod = hiba?.error ?: ""
        throw when (val status = valasz.status.value) {
            401 -> {
                // The stored token is cleared, so the next request goes without it.
                tokens.write(null)
                ApiFailure.Unauthorized(uzenet)
            }
            // Example: 503 gives ServerError(503, …), while 400 or 403 give Rejected with the
            // error code.
            404 -> ApiFailure.NotFound(uzenet)
            in 500 until 600 -> ApiFailure.ServerError(status, uzenet)
            else -> ApiFailure.Rejected(kod, uzenet)
        }
    }

}
