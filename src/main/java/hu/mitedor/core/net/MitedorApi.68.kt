package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.FarmResponse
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
    private val tokens: TokenStore,
    private val clock: ServerClock,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {
    suspend fun farm(radius: Int? = null): FarmResponse {
        val token = tokens.read()
        val response = try {
            http.request(root + "/local/api/v1/farm") {
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // With a null or empty token the request goes out with no Authorization header.
                if (!token.isNullOrEmpty()) bearerAuth(token)
                // A null radius omits the parameter, leaving the server's default.
                if (radius != null) parameter("radius", radius)
            }
        } catch (e: ApiFailure) {
            // ApiFailure is rethrown unchanged so the generic branch below never passes it through
            // asFailure again; any other throwable is converted.
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        if (response.status.isSuccess()) {
            val farm = try {
                response.body<FarmResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
            // The server time is recorded only after the body has parsed, so a malformed success
            // response never moves the clock.
            clock.observe(farm.serverTime)
            return farm
        }

        // The error body is optional; a body that cannot be parsed counts as missing.
        val errorBody = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // A blank message counts the same as a missing one.
        val message = errorBody?.message?.takeUnless { it.isBlank() } ?: ""
        val error = errorBody?.error ?: ""
        // Statuses other than 401, 404 and 5xx, including 3xx and other 4xx codes, become Rejected
        // with the server's error code.
        throw when (response.status.value) {
            401 -> {
                // The stored token is no longer accepted, so it is cleared.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(error, message)
        }
    }

    suspend fun farmSend(targetId: Long, templateId: Long) {
        action("/local/api/v1/farm") {
            append("target_id", targetId.toString())
            append("template", templateId.toString())
        }
    }

    suspend fun cancelBuild(id: Long) {
        action("/local/api/v1/village/cancel") {
            append("queue", "build")
            append("id", id.toString())
        }
    }

    suspend fun cancelTrain(id: Long) {
        action("/local/api/v1/village/cancel") {
            append("queue", "train")
            append("id", id.toString())
        }
    }

    suspend fun cancelAllTrain(building: String) {
        action("/local/api/v1/village/cancel") {
            append("queue", "train")
            append("all", "1")
            append("building", building)
        }
    }

    suspend fun callMilitia() {
        action("/local/api/v1/village/militia") { }
    }

    suspend fun createTemplate(name: String, troops: Map<String, Int>) {
        action("/local/api/v1/templates") {
            append("action", "create")
            append("name", name)
            // Only troop types with a count above zero are sent; zero or negative entries are left
            // out entirely.
            troops.forEach { (troop, count) ->
                if (count > 0) append(troop, count.toString())
            }
        }
    }

    suspend fun deleteTemplate(id: Long) {
        action("/local/api/v1/templates") {
            append("action", "delete")
            append("id", id.toString())
        }
    }
}
