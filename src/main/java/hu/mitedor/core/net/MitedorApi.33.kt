package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.RespawnResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * REST client for the Mitedor game server (the `/local/api/v1` contract).
 *
 * Each read wraps the ktor-client call in [asFailure], so every failure is thrown
 * as an [ApiFailure]. A 401 response clears the token before throwing.
 */
class MitedorApi(
    private val tokens: TokenStore,
    /** A kliens aktuális UI-nyelve, kérésenként olvasva. */
    private val nyelv: () -> String,
    /** The server root; request paths are appended to it. */
    private val root: String,
    private val http: HttpClient,
) {

    suspend fun respawn(): RespawnResponse {
        val token = tokens.read()
        val response = try {
            http.request(root + "/local/api/v1/respawn") {
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // A null or empty token sends the request without an Authorization header.
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (e: ApiFailure) {
            // Caught first so a failure that is already an ApiFailure is rethrown unchanged
            // instead of being wrapped again by the general catch below.
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (response.status.isSuccess()) {
            return try {
                response.body<RespawnResponse>()
            } catch (e: Throwable) {
                // A success status with an undecodable body still fails, keeping the decode error
                // as cause.
                throw ApiFailure.Malformed("", e)
            }
        }
        // A hibatörzs olvasása nem kötelező: ha nem értelmezhető, üres üzenettel megyünk tovább.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // A blank server message is reduced to "".
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val code = body?.error ?: ""
        // Any other status, such as 403 or 409, becomes Rejected carrying the server's error code,
        // or "" if unreadable.
        throw when (response.status.value) {
            401 -> {
                // Clearing the token means the next call reads null and sends no bearer header.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }

    suspend fun chooseRespawn(direction: String) {
        action("/local/api/v1/respawn") {
            append("direction", direction)
        }
    }

    suspend fun renameVillage(name: String) {
        action("/local/api/v1/village/rename") {
            append("name", name)
        }
    }

}
