package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.GroupsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.ParametersBuilder
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

class MitedorApi(
    baseUrl: String,
    private val tokens: TokenStore,
    engine: HttpClientEngine,
    private val nyelv: () -> String? = { null },
) {
    private val root = baseUrl.trimEnd('/')
    private val http = HttpClient(engine) {
        // Non-2xx responses must come back as values so the status mapping below can classify
        // them.
        expectSuccess = false
        install(ContentNegotiation) { json(wireJson) }
    }

    suspend fun groups(): GroupsResponse {
        val method = HttpMethod.Get
        val path = "/local/api/v1/groups"
        val token = tokens.read()
        val response: HttpResponse = try {
            http.request(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                // Read on every request, so a language change applies without rebuilding the
                // client; a null value adds no header.
                header("Accept-Language", nyelv())
                // An empty token is treated like a missing one.
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (response.status.isSuccess()) {
            return try {
                response.body<GroupsResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
        }
        // The error body is optional; an unreadable one falls back to empty texts.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val error = body?.error ?: ""
        throw when (response.status.value) {
            401 -> {
                // A rejected token is dropped before reporting the failure.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(error, message)
        }
    }

    suspend fun groupCreate(name: String) = groupAction("create") { append("name", name) }

    suspend fun groupRename(id: Long, name: String) =
        groupAction("rename") { append("id", id.toString()); append("name", name) }

    suspend fun groupDelete(id: Long) =
        groupAction("delete") { append("id", id.toString()) }

    suspend fun groupSetVillage(id: Long, villageId: Long, member: Boolean) =
        groupAction(if (member) "add" else "remove") {
            append("id", id.toString()); append("village", villageId.toString())
        }

    // Every group action goes to one endpoint, keyed by the "action" parameter ahead of its own
    // fields.
    private suspend fun groupAction(what: String, extra: ParametersBuilder.() -> Unit) =
        action("/local/api/v1/groups/action") { append("action", what); extra() }

}
