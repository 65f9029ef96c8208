package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.BuildingsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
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

    suspend fun buildings(): BuildingsResponse =
        request(path = "/local/api/v1/village/buildings")

    /**
     * Reified inline lets body<T>() decode into the caller's type without passing a class.
     */
    private suspend inline fun <reified T : Any> request(
        method: HttpMethod = HttpMethod.Get,
        path: String,
    ): T {
        val token = tokens.read()
        val response = try {
            http.prepareRequest(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // Bearer csak nem ures token eseten kerul a kerdesbe.
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }.execute()
        } catch (e: ApiFailure) {
            // ApiFailure is rethrown unchanged so asFailure never wraps a failure that is already
            // typed.
            throw e
        } catch (e: Throwable) {
            throw asFailure(e)
        }

        if (response.status.isSuccess()) {
            val parsed: T = try {
                response.call.body<T>()
            } catch (e: Throwable) {
                // A successful status with an undecodable body becomes Malformed with an empty
                // message, keeping the cause.
                throw ApiFailure.Malformed("", e)
            }
            // Only the buildings response carries serverTime, so only it feeds the server clock;
            // other types skip this step.
            if (parsed is hu.mitedor.core.model.BuildingsResponse) {
                clock.observe(parsed.serverTime)
            }
            return parsed
        }

        // Hibas valasznal a body parsolasa nem kotelezo; ha nem sikerul, uzenet nelkul megyunk tovabb.
        val errorBody = runCatching { response.call.body<ApiErrorBody>() }.getOrNull()
        // A blank server message is turned into an empty string.
        val message = errorBody?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = errorBody?.error.orEmpty() // hibakod ha jott; amugy ures

        throw when (response.status.value) {
            // 401: a tarolt token torlodik.
            401 -> {
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }
}
