package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.AchievementsResponse
import hu.mitedor.core.model.ApiErrorBody
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {
    /** Loads the achievements list: attach the headers, run it, classify any failure. */
    suspend fun achievements(): AchievementsResponse {
        val method = HttpMethod.Get
        val path = "/local/api/v1/achievements"
        val token = tokens.read()
        val response: HttpResponse = try {
            http.request(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // A null or empty token sends no Authorization header, which is the case for every
                // call after a 401 clears it.
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (e: ApiFailure) {
            throw e
        } catch (t: Throwable) {
            throw asFailure(t)
        }

        if (response.status.isSuccess()) {
            // A body that does not decode is reported as a malformed response.
            return try {
                response.body<AchievementsResponse>()
            } catch (t: Throwable) {
                throw ApiFailure.Malformed("", t)
            }
        }

        // An error body that fails to decode becomes null, so the message and key below fall back
        // to empty strings.
        val error = try {
            response.body<ApiErrorBody>()
        } catch (t: Throwable) {
            null
        }
        // A blank server message is reported as empty.
        val message = error?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val key = error?.error.orEmpty()

        when (response.status.value) {
            // Forget the stored token before reporting the failure.
            401 -> {
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
        }
        // Any other status in 500..599 carries its code; the rest, such as 400 or 403, become
        // Rejected with the error key.
        throw if (response.status.value in 500..599) {
            ApiFailure.ServerError(response.status.value, message)
        } else {
            ApiFailure.Rejected(key, message)
        }
    }
}
