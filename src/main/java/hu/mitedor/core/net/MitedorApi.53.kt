package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.OkResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.FormDataContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.http.parameters

class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    /** POST /local/api/v1/profile. */
    suspend fun saveProfile(text: String, place: String) {
        // The token is read before the request; only the request itself maps errors to ApiFailure.
        val token = tokens.read()
        val r = try {
            http.request(root + "/local/api/v1/profile") {
                method = HttpMethod.Post
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // A null or empty token sends no Authorization header.
                if (!token.isNullOrEmpty()) bearerAuth(token)
                setBody(FormDataContent(parameters {
                    append("text", text); append("place", place)
                }))
            }
        } catch (e: ApiFailure) {
            // ApiFailure is rethrown as is, so the catch-all below never wraps an already mapped
            // failure a second time.
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (r.status.isSuccess()) {
            // A success status whose body does not parse as OkResponse still fails, as Malformed.
            runCatching { r.body<OkResponse>() }.getOrElse { throw ApiFailure.Malformed("", it) }
            return
        }
        // An unreadable error body leaves both message and code empty rather than failing here.
        val err = runCatching { r.body<ApiErrorBody>() }.getOrNull()
        val msg = err?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = err?.error.orEmpty()
        when (r.status.value) {
            // Clearing the stored token on 401 means later requests go out without a bearer
            // header, because of the token check in the request.
            401 -> { tokens.write(null); throw ApiFailure.Unauthorized(msg) }
            404 -> throw ApiFailure.NotFound(msg)
            in 500..599 -> throw ApiFailure.ServerError(r.status.value, msg)
            else -> throw ApiFailure.Rejected(code, msg)
        }
    }

    // ---- Tribes ----

    suspend fun createTribe(name: String, tag: String) = tribeAction("create") {
        append("name", name); append("tag", tag)
    }

    suspend fun leaveTribe() = tribeAction("leave") {}

    suspend fun setTribeProfile(profile: String) = tribeAction("profile") { append("profile", profile) }

    suspend fun inviteToTribe(username: String) = tribeAction("invite") { append("username", username) }
}
