package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.InviteResponse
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

class MitedorApi internal constructor(
  private val tokens: TokenStore,
  private val nyelv: () -> String,
  private val root: String,
  private val http: HttpClient,
) {

    /** Meghívó lekérése; ha van tárolt token, Bearer-rel küldi. */
    suspend fun invite(): InviteResponse {
        val token = tokens.read()
        val response: HttpResponse = run {
            try {
                http.get("$root/local/api/v1/meghivo") {
                    accept(ContentType.Application.Json)
                    header(HttpHeaders.AcceptLanguage, nyelv())
                    // A null or empty token sends no Authorization header.
                    if (!token.isNullOrEmpty()) {
                        bearerAuth(token)
                    }
                }
            } catch (e: ApiFailure) {
                // Caught before the Throwable branch so an ApiFailure passes through as is instead
                // of being wrapped again by asFailure.
                throw e
            } catch (e: Throwable) {
                throw asFailure(e)
            }
        }

        if (response.status.isSuccess()) {
            return try {
                response.body<InviteResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
        }

        // An unreadable error body is not fatal; message and code then fall back to "".
        val errBody: ApiErrorBody? = try {
            response.body<ApiErrorBody>()
        } catch (e: Throwable) {
            null
        }
        val message: String = errBody?.message?.ifBlank { null } ?: ""
        val code: String = errBody?.error ?: ""

        // Every branch throws; this path never returns a value.
        return when (response.status.value) {
            401 -> {
                // 401 esetén a tárolt token törlődik.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(code, message)
        }
    }

}
