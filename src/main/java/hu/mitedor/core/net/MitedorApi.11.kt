package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.ReportsResponse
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

public class MitedorApi(
    private val tokens: TokenStore,
    /** Current `Accept-Language` value. */
    private val nyelv: () -> String,
    /** Base URL without the `/local/api/v1` suffix; the API path is appended. */
    private val root: String,
    private val http: HttpClient,
) {

    public suspend fun reports(offset: Int, limit: Int, folder: String?): ReportsResponse {
        val block: HttpRequestBuilder.() -> Unit = {
            paging(offset, limit)
            if (folder != null) parameter("folder", folder)
        }
        val token = tokens.read()
        val response: HttpResponse = try {
            val builder = HttpRequestBuilder().apply {
                // Plain concatenation, so a root ending in "/" yields a double slash.
                url(root + "/local/api/v1/reports")
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // A null or empty stored token sends the request without an Authorization header.
                if (!token.isNullOrEmpty()) bearerAuth(token)
                block()
            }
            HttpStatement(builder, http).execute()
        } catch (failure: ApiFailure) {
            // ApiFailure is rethrown untouched so only other throwables are converted by
            // asFailure.
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        if (response.status.isSuccess()) {
            try {
                return response.body<ReportsResponse>()
            } catch (e: Throwable) {
                // A successful status with an undecodable body still fails, as Malformed.
                throw ApiFailure.Malformed("", e)
            }
        }

        // An unreadable error body is ignored, so message and error fall back to empty strings.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
        val error = body?.error ?: ""
        // Statuses other than 401, 404 and 5xx, including other 4xx codes, become Rejected with
        // the server's error code.
        throw when (val status = response.status.value) {
            401 -> {
                // The stored token is no longer accepted, so forget it.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(status, message)
            else -> ApiFailure.Rejected(error, message)
        }
    }

}
