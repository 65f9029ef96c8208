package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.Report
import hu.mitedor.core.model.ReportResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi(
    /** A hozzáférési token tárolója. */
    private val tokens: TokenStore,
    /** Az aktuális `Accept-Language` érték, minden kérésen ez megy ki. */
    private val nyelv: () -> String,
    /** A szerver gyökér-URL-je. */
    private val root: String,
    /** A kérésekhez használt kliens. */
    private val http: HttpClient,
) {
    /** A jelentés lekérése: a válasz `report` mezője. */
    suspend fun report(id: Long): Report {
        val token = tokens.read()
        val response = try {
            http.request(root + "/local/api/v1/reports") {
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // A null or empty token sends no Authorization header.
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
                parameter("id", id)
            }
        } catch (failure: ApiFailure) {
            // Rethrown as is, so a failure that is already an ApiFailure is not wrapped a second
            // time by asFailure.
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        if (response.status.isSuccess()) {
            val payload = try {
                response.body<ReportResponse>()
            } catch (e: Throwable) {
                // A 2xx reply that does not decode is reported as Malformed, keeping the cause.
                throw ApiFailure.Malformed("", e)
            }
            return payload.report
        }

        // An error body that cannot be parsed becomes null, and message and error fall back to
        // empty strings, so the status still picks the failure.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val error = body?.error ?: ""
        throw when (val status = response.status.value) {
            401 -> {
                // A lejárt vagy érvénytelen token törlése.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(error, message)
        }
    }
}
