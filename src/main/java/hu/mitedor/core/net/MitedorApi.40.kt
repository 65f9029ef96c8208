package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.PlannerResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

class MitedorApi(
    private val root: String,
    client: HttpClient,
    private val tokens: TokenStore,
    /** The UI-locale source; called per request so a change applies to the next call. */
    private val nyelv: () -> String,
) {
    private val http = client.config {
        // Non-2xx replies come back as responses, so they can be mapped to ApiFailure here.
        expectSuccess = false
    }

    /**
     * Requests the planner for map square ([x], [y]) with arrival time [arriveAt]. Non-2xx
     * replies become [ApiFailure]s; a `401` also clears the stored token.
     */
    suspend fun planner(x: Int, y: Int, arriveAt: Long): PlannerResponse = run {
        val response = sendGet(
            path = "/local/api/v1/planner?tx=$x&ty=$y&at=$arriveAt",
        )
        if (response.status.isSuccess()) {
            // A success body that fails to decode becomes Malformed, keeping the decode error as
            // its cause.
            return runCatching { response.body<PlannerResponse>() }
                .getOrElse { throw ApiFailure.Malformed("", it) }
        }
        // An error body that fails to decode gives null, so the status mapping still runs, with an
        // empty message and code.
        val err = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = err?.message?.takeIf { it.isNotBlank() } ?: ""
        val code = err?.error.orEmpty()
        when (response.status.value) {
            401 -> {
                // Cleared before throwing, so a request made after catching this failure reads the
                // cleared token.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(code, message)
        }
    }

    private suspend fun sendGet(path: String): HttpResponse {
        val token = tokens.read()
        return try {
            http.get(root + path) {
                accept(ContentType.Application.Json)
                // The chosen locale, read per request.
                header(HttpHeaders.AcceptLanguage, nyelv())
                // A null or empty token sends the request with no Authorization header.
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (failure: ApiFailure) {
            // Rethrown unchanged, so an ApiFailure raised inside the request is not wrapped a
            // second time by asFailure below.
            throw failure
        } catch (thrown: Throwable) {
            // Anything else from the transport is mapped to an ApiFailure.
            throw thrown.asFailure()
        }
    }

}
