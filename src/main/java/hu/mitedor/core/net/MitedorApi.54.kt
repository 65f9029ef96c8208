package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.NearbyTribesResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    /** A megadott bejövő frakció-meghívó elfogadása. */
    suspend fun acceptTribeInvite(tribeId: Long) =
        tribeAction("accept_invite") { append("tribe_id", tribeId.toString()) }

    /** Közeli frakciók listája. */
    suspend fun nearbyTribes(): NearbyTribesResponse {
        val method = HttpMethod.Get
        val path = "/local/api/v1/tribe/nearby"
        val token = tokens.read()
        val response: HttpResponse = try {
            val builder = HttpRequestBuilder()
            builder.url(root + path)
            builder.method = method
            builder.accept(ContentType.Application.Json)
            // The language is read on each call, so a change applies from the next request.
            builder.header("Accept-Language", nyelv())
            // A null or empty token sends the request with no Authorization header rather than an
            // empty bearer value.
            if (!token.isNullOrEmpty()) {
                builder.bearerAuth(token)
            }
            HttpStatement(builder, http).execute()
        } catch (failure: ApiFailure) {
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (response.status.isSuccess()) {
            try {
                return response.body<NearbyTribesResponse>()
            } catch (e: Throwable) {
                // A 2xx response whose body cannot be decoded is reported as Malformed, not as a
                // transport failure.
                throw ApiFailure.Malformed("", e)
            }
        }
        // Hibás válasz: a szerver hibatörzse, ha olvasható
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // A blank server message becomes "", as does a missing or unreadable error body.
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val error = body?.error ?: ""
        // Only 401, 404 and 500–599 get their own failure types; every other non-2xx status
        // becomes Rejected with the server's error code.
        throw when (val status = response.status.value) {
            401 -> {
                // A 401 clears the stored token before throwing, so later calls go out without
                // credentials.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(status, message)
            else -> ApiFailure.Rejected(error, message)
        }
    }

    /** Frakcióba lépés. */
    suspend fun joinTribe(tribeId: Long) = tribeAction("join") {
        append("tribe_id", tribeId.toString())
    }

    /** Jelentkezés frakcióba szöveges indoklással. */
    suspend fun applyToTribe(tribeId: Long, text: String) = tribeAction("apply") {
        append("tribe_id", tribeId.toString()); append("text", text)
    }

    /** A frakcióba küldött jelentkezés visszavonása. */
    suspend fun withdrawTribeApplication(tribeId: Long) = tribeAction("withdraw_application") {
        append("tribe_id", tribeId.toString())
    }

    /** Felvételi jelentkezés elfogadása vagy elutasítása. */
    suspend fun decideTribeApplication(username: String, accept: Boolean) =
        tribeAction(if (accept) "accept_application" else "reject_application") {
            append("username", username)
        }

    /** A frakció nyitott/zárt állapotának váltása. */
    suspend fun setTribeOpen(open: Boolean) = tribeAction("set_open") {
        // The flag goes on the wire as "1" or "0", not as true or false.
        append("open", if (open) "1" else "0")
    }

    /** Frakció-fórum bejegyzés. */
    suspend fun postToTribeForum(title: String, body: String) = tribeAction("forum_post") {
        append("title", title); append("body", body)
    }

    /** Körlevél a frakciónak. */
    suspend fun sendTribeMassMail(subject: String, body: String) = tribeAction("mass_mail") {
        append("subject", subject); append("body", body)
    }

    /** Kapcsolat beállítása a másik frakcióhoz. */
    suspend fun setTribeRelation(otherTribeId: Long, relation: String) = tribeAction("relation") {
        append("other_id", otherTribeId.toString()); append("relation", relation)
    }

    /** Közösségi művelet egy játékos nevével. */
    suspend fun social(what: String, playerName: String) = action("/local/api/v1/social") {
        append("action", what); append("name", playerName)
    }
}
