package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.CommandsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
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
import io.ktor.serialization.kotlinx.json.json
import java.util.Locale

class MitedorApi(
    baseUrl: String,
    private val tokens: TokenStore,
    private val clock: ServerClock,
    engine: HttpClientEngine,
    private val nyelv: () -> String = { Locale.getDefault().language },
) {
    private val root = baseUrl.trim().removePrefix("/").removeSuffix("/")
    private val http = HttpClient(engine) { install(ContentNegotiation) { json(wireJson) } }

    suspend fun commands(): CommandsResponse {
        val method = HttpMethod.Get
        val path = "/local/api/v1/commands"
        val token = tokens.read()
        val response: HttpResponse = try {
            val builder = HttpRequestBuilder()
            builder.url(root + path)
            builder.method = method
            builder.accept(ContentType.Application.Json)
            // nyelv is called on every request, so a locale change applies to the next call.
            builder.header("Accept-Language", nyelv())
            // A null or empty token sends no Authorization header at all.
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
            val result = try {
                response.body<CommandsResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
            // The server time is only recorded after a successful body decode. Failed or malformed
            // responses never update the clock.
            clock.observe(result.serverTime)
            return result
        }

        // The error body is optional; an unreadable one just leaves the texts empty.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
        val error = body?.error ?: ""
        when (response.status.value) {
            401 -> {
                // A rejected token is cleared before reporting the failure.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(error, message)
        }
    }
}
