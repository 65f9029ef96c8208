package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.WarsRankingResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi internal constructor(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    /** Háborús ranglista (`mode=wars`). */
    suspend fun warsRanking(offset: Int, limit: Int): WarsRankingResponse =
        kerdez(HttpMethod.Get, "/local/api/v1/ranking") {
            parameter("mode", "wars")
            paging(offset, limit)
        }

    // --- belső: egységes hívó ---

    /** REST hívás. 2xx → `Teszt`; 401 → munkamenet lejárt (token törlés); 404/5xx/egyéb → ApiFailure. */
    private suspend inline fun <reified Teszt> kerdez(
        metodus: HttpMethod,
        utvonal: String,
        tokennel: Boolean = true,
        noinline kerdes: (HttpRequestBuilder.() -> Unit)? = null,
    ): Teszt {
        val token = if (tokennel) tokens.read() else null
        // Only transport failures are mapped through asFailure; status handling happens below.
        val valasz = try {
            http.request(root + utvonal) {
                method = metodus
                accept(ContentType.Application.Json)
                // nyelv is called per request, so a language change applies to the next call.
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
                kerdes?.invoke(this)
            }
        } catch (failure: ApiFailure) {
            // Rethrow ApiFailure as is, so the generic catch below does not wrap it a second time
            // through asFailure.
            throw failure
        } catch (throwable: Throwable) {
            throw throwable.asFailure()
        }
        return if (valasz.status.isSuccess()) {
            try {
                valasz.body<Teszt>()
            } catch (throwable: Throwable) {
                // A 2xx whose body cannot be decoded into Teszt is reported as Malformed.
                throw ApiFailure.Malformed("", throwable)
            }
        } else {
            // A missing or unreadable error body is tolerated; message and error code then fall
            // back to empty strings.
            val hiba = runCatching { valasz.body<ApiErrorBody>() }.getOrNull()
            val uzenet = hiba?.message?.takeIf { it.isNotBlank() } ?: ""
            when (valasz.status.value) {
                401 -> {
                    // Clear the stored token before throwing, so a 401 ends the session for every
                    // later call.
                    tokens.write(null)
                    throw ApiFailure.Unauthorized(uzenet)
                }
                404 -> throw ApiFailure.NotFound(uzenet)
                else -> if (valasz.status.value in 500..599) {
                    throw ApiFailure.ServerError(valasz.status.value, uzenet)
                } else {
                    throw ApiFailure.Rejected(hiba?.error ?: "", uzenet)
                }
            }
        }
    }

    /** Offszetes lapozás. */
    private fun HttpRequestBuilder.paging(offset: Int, limit: Int) {
        parameter("offset", offset)
        parameter("limit", limit)
    }
}
