package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.SupportTicketResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.http.ParametersBuilder
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    engine: HttpClientEngine = Android.create(),
) {

    // Non-2xx responses are mapped to ApiFailure by hand, so ktor must not throw on them.
    private val http = HttpClient(engine) {
        install(ContentNegotiation) { json(Net.json) }
        expectSuccess = false
    }

    /* ── JSON útvonalak ─────────────────────────────────────────────────── */

    private suspend inline fun <reified T : Any> get(
        path: String,
        auth: Boolean = true,
    ): T = request(HttpMethod.Get, path, auth)

    private suspend inline fun <reified T : Any> post(
        path: String,
        form: (ParametersBuilder) -> Unit,
        auth: Boolean = true,
    ): T = request(HttpMethod.Post, path, auth, Parameters.build(form))

    private suspend inline fun <reified T : Any> post(
        path: String,
        body: Map<String, String>,
        auth: Boolean = true,
    ): T = request(HttpMethod.Post, path, auth, Parameters.build {
        body.forEach { (key, value) -> append(key, value) }
    })

    private suspend inline fun <reified T : Any> request(
        method: HttpMethod,
        path: String,
        auth: Boolean,
        body: Parameters? = null,
    ): T {
        val token = if (auth) tokens.read() else null
        val response = try {
            // path is appended to root unchanged, so it must carry its own leading slash and any
            // query string.
            http.request(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                // nyelv is called on every request, so a language change applies from the next
                // call.
                header(HttpHeaders.AcceptLanguage, nyelv())
                // A null or empty token sends no Authorization header, and requests with auth =
                // false never read the store.
                if (!token.isNullOrEmpty()) bearerAuth(token)
                if (body != null) setBody(FormDataContent(body))
            }
        } catch (failure: ApiFailure) {
            // Rethrown as is, so an ApiFailure is never passed to asFailure by the catch-all
            // below.
            throw failure
        } catch (th: Throwable) {
            throw asFailure(th)
        }
        return response.asResult()
    }

    /** Válasz → típus, vagy a szerver üzenetéből képzett hibaosztály. */
    private suspend inline fun <reified T : Any> HttpResponse.asResult(): T {
        if (status.isSuccess()) {
            return try {
                body<T>()
            } catch (th: Throwable) {
                // A 2xx body that does not decode into T becomes Malformed with an empty message.
                throw ApiFailure.Malformed("", th)
            }
        }
        // An error body that fails to decode is tolerated; code and message then fall back to
        // empty strings.
        val fail = runCatching { body<ApiErrorBody>() }.getOrNull()
        val code = fail?.error.orEmpty()
        val message = fail?.message?.takeIf { it.isNotBlank() }.orEmpty()
        throw when (status.value) {
            401 -> {
                // A 401 clears the stored token before the failure is thrown.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }

    /* ── support ────────────────────────────────────────────────────────── */

    suspend fun supportTicket(id: Long): SupportTicketResponse =
        get("/local/api/v1/support?id=$id")

    suspend fun supportOpen(kind: String, subject: String, body: String) {
        // Open, reply and close share one endpoint; the muvelet field tells them apart.
        action("/local/api/v1/support/action") {
            append("muvelet", "nyit")
            append("kind", kind)
            append("subject", subject)
            append("body", body)
        }
    }

    suspend fun supportReply(id: Long, body: String) {
        action("/local/api/v1/support/action") {
            append("muvelet", "valasz")
            append("id", id.toString())
            append("body", body)
        }
    }

    suspend fun supportClose(id: Long) {
        action("/local/api/v1/support/action") {
            append("muvelet", "lezar")
            append("id", id.toString())
        }
    }

}
