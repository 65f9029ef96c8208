package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.MiniMapResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

class MitedorApi(
    private val tokens: TokenStore,
    /** A most érvényes BCP‑47 nyelv tag (pl. `hu-HU`), az Accept-Language fejléc értéke. */
    private val nyelv: () -> String,
    baseUrl: String,
    engine: HttpClientEngine = OkHttp.create(),
) {
    private val root = baseUrl.trimEnd('/')

    private val http = HttpClient(engine) {
        // A válaszokat a Content‑Type‑tól függetlenül JSON‑ként dekódoljuk – ld. `ContentType.Any`.
        install(ContentNegotiation) {
            json(gfJson, contentType = ContentType.Any)
        }
    }

    /** Mini‑térkép: az (x, y) körüli, `radius` sugarú körzet. */
    suspend fun miniMap(x: Int, y: Int, radius: Int): MiniMapResponse {
        val token = tokens.read()
        val response = try {
            // A Bearer‑fejlécet CSAK szükség esetén illesztjük – token nélkül NEM adjuk hozzá.
            http.request {
                url("${root}/local/api/v1/map/mini")
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                // An empty token counts as no token.
                token?.takeUnless { it.isEmpty() }?.let { bearerAuth(it) }
                parameter("x", x); parameter("y", y); parameter("r", radius)
            }
        } catch (e: ApiFailure) { throw e } catch (t: Throwable) { throw t.asFailure() }

        if (response.status.isSuccess()) {
            return try { response.body<MiniMapResponse>() } catch (t: Throwable) {
                throw ApiFailure.Malformed("", t)
            }
        }
        // A hibatest‑szerződés: {"error","message"} — a `message` az érdemi szöveg.
        val err = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = err?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = err?.error.orEmpty()
        when (response.status.value) {
            // Clearing the stored token makes the next call go out without a Bearer header,
            // because a null token is skipped below.
            401 -> { tokens.write(null); throw ApiFailure.Unauthorized(message) } // lejárt + törlés
            404 -> throw ApiFailure.NotFound(message)
        }
        // Only statuses not handled above reach here; 5xx keeps its status, every other
        // non-success status becomes Rejected.
        if (response.status.value in 500..599) throw ApiFailure.ServerError(response.status.value, message)
        throw ApiFailure.Rejected(code, message)
    }

}
