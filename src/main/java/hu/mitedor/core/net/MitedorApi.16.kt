package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.NotificationsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {
    /** GET /local/api/v1/notifications (lapozva). */
    suspend fun notifications(
        offset: Int,
        limit: Int,
    ): NotificationsResponse = send(HttpMethod.Get, "/local/api/v1/notifications") { paging(this, offset, limit) }

    /**
     * Kérésküldés: a sikeres választ [T]-ként olvassa be, a hibás válaszokat [ApiFailure]-re képezi le.
     */
    private suspend inline fun <reified T> send(
        method: HttpMethod,
        path: String,
        noinline configure: (HttpRequestBuilder.() -> Unit)? = null,
    ): T {
        val token = tokens.read()
        val response =
            try {
                http.prepareRequest(root + path) {
                    this.method = method
                    accept(ContentType.Application.Json)
                    header(HttpHeaders.AcceptLanguage, nyelv())
                    // Token nélkül is küldhető a kérés; ha van token, Bearer fejlécként megy.
                    if (!token.isNullOrEmpty()) bearerAuth(token)
                    configure?.invoke(this)
                }.execute()
            } catch (e: ApiFailure) {
                // Rethrown unchanged so that an ApiFailure raised while building or executing the
                // request is not passed to asFailure by the next catch.
                throw e
            } catch (t: Throwable) {
                throw asFailure(t)
            }
        if (response.status.isSuccess()) {
            try {
                // A success status with a body that does not read as T becomes Malformed, keeping
                // the cause.
                return response.body<T>()
            } catch (t: Throwable) {
                throw ApiFailure.Malformed("", t)
            }
        }
        // An unreadable or missing error body yields null here, so message and code fall back to
        // empty strings.
        val error = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = error?.message?.takeUnless { it.isBlank() }.orEmpty()
        val code = error?.error.orEmpty()
        when (response.status.value) {
            // Clearing the stored token means later calls are sent without a Bearer header.
            401 -> {
                // A token érvénytelen: töröljük a tárolóból.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
        }
        if (response.status.value in 500..599) throw ApiFailure.ServerError(response.status.value, message)
        // Any other non-success status, including 4xx other than 401 and 404, ends here.
        throw ApiFailure.Rejected(code, message)
    }

}
