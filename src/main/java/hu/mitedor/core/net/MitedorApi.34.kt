package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.WarsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

class MitedorApi(
    /** Keeps the session token; a missing or empty one sends no bearer header. */
    private val tokens: TokenStore,
    /** The active language's code, sent with every request as Accept-Language. */
    private val nyelv: () -> String,
    /** The API root, scheme and host included. */
    private val root: String,
    /** The client to use; null falls back to the default one. */
    engine: HttpClient? = null,
) {
    private val http = (engine ?: httpClient)

    /** Read the wars state in one call. */
    suspend fun wars(): WarsResponse = fetch("/local/api/v1/wars")

    /** Declare war on a rival tribe. */
    suspend fun declareWar(tribeId: Long) = action("/local/api/v1/wars/action") {
        append("action", "declare")
        append("tribe_id", tribeId.toString())
    }

    /** Offer peace in a war you are fighting. */
    suspend fun offerPeace(warId: Long) = action("/local/api/v1/wars/action") {
        append("action", "offer_peace")
        append("war_id", warId.toString())
    }

    /** Accept an offered peace. */
    suspend fun acceptPeace(warId: Long) = action("/local/api/v1/wars/action") {
        append("action", "accept_peace")
        append("war_id", warId.toString())
    }

    /** @throws ApiFailure when the request fails or the server answers with an error status. */
    private suspend inline fun <reified T : Any> fetch(path: String): T {
        val token = tokens.read()
        val reply = try {
            http.get("$root$path") {
                accept(ContentType.Application.Json)
                // The server gets the user's language with every request.
                header(HttpHeaders.AcceptLanguage, nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (cause: Throwable) {
            throw cause.asFailure()
        }

        if (reply.status.isSuccess()) {
            try {
                return reply.body<T>()
            } catch (cause: Throwable) {
                // A success reply whose body cannot be decoded as T counts as malformed, and the
                // decoding error is kept as the cause.
                throw ApiFailure.Malformed("", cause)
            }
        }

        // The error body is read only if it can be; when it cannot be parsed, the message and code
        // are both empty.
        val envelope = runCatching { reply.body<ApiErrorBody>() }.getOrNull()
        // A blank server message is turned into an empty one.
        val message = envelope?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = envelope?.error.orEmpty()
        when (reply.status.value) {
            401 -> {
                // A 401 clears the stored token, so later requests go out without a bearer header
                // until a new one is written.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(reply.status.value, message)
            else -> throw ApiFailure.Rejected(code, message)
        }
    }
}
