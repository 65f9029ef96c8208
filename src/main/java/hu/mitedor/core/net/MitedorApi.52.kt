package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.TribeResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * A Mitedor backend típusos kliense. A kérések a [TokenStore] tokenjével (ha van ilyen)
 * és a [nyelv] szerinti Accept-Language fejléccel mennek.
 */
class MitedorApi
internal constructor(
    private val tokens: TokenStore,
    /** A kérés Accept-Language fejlécének forrása. */
    private val nyelv: () -> String,
    /** Backend-gyökér; a végpontok útvonalai ehhez fűződnek. */
    private val root: String,
    private val http: HttpClient,
) {
    /**
     * A törzslista. [id] = 0 esetén az `id` paraméter kimarad a kérésből.
     * Hibakódok: 401 → [ApiFailure.Unauthorized] (a token itt törlődik); 404 → [ApiFailure.NotFound];
     * 5xx → [ApiFailure.ServerError]; minden más → [ApiFailure.Rejected].
     * Olvashatatlan válasz-törzs esetén [ApiFailure.Malformed].
     */
    suspend fun tribe(id: Long): TribeResponse {
        val token = tokens.read()
        val response = try {
            val builder = HttpRequestBuilder().apply {
                url(root + "/local/api/v1/tribe")
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // A null or empty token sends no Authorization header.
                if (!token.isNullOrEmpty()) bearerAuth(token)
                if (id != 0L) parameter("id", id)
            }
            HttpStatement(builder, http).execute()
        } catch (e: ApiFailure) {
            // Rethrown as is, so the Throwable branch below never converts an ApiFailure a second
            // time.
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (response.status.isSuccess()) {
            // A success status with an unreadable body becomes Malformed, keeping the parse error
            // as its cause.
            return runCatching { response.body<TribeResponse>() }
                .getOrElse { throw ApiFailure.Malformed("", it) }
        }
        // The error body is parsed best-effort: if it is unreadable, message and code fall back to
        // empty and the status alone picks the failure.
        val err = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = err?.message?.takeIf(String::isNotBlank).orEmpty()
        val code = err?.error.orEmpty()
        val status = response.status.value
        // A 401 clears the stored token before throwing, so the next call goes out without a
        // bearer header.
        if (status == 401) tokens.write(null)
        throw when {
            status == 404 -> ApiFailure.NotFound(message)
            status == 401 -> ApiFailure.Unauthorized(message)
            status in 500..599 -> ApiFailure.ServerError(status, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }
}
