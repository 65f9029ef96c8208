package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.Device
import hu.mitedor.core.model.DevicesResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi(
  private val tokens: TokenStore,
  private val nyelv: () -> String,
  private val root: String,
  private val http: HttpClient,
) {

  /** `GET /local/api/v1/auth/devices`. On 401 the stored token is cleared. */
  suspend fun devices(): List<Device> {
    val method = HttpMethod.Get
    val path = "/local/api/v1/auth/devices"
    val token = tokens.read()
    val response: HttpResponse = try {
      http.request(root + path) {
        this.method = method
        accept(ContentType.Application.Json)
        header("Accept-Language", nyelv())
        // A null or empty stored token sends no Authorization header.
        if (!token.isNullOrEmpty()) {
          bearerAuth(token)
        }
      }
    } catch (failure: ApiFailure) {
      // Failures already typed as ApiFailure pass through unchanged; without this catch the
      // Throwable branch would convert them again.
      throw failure
    } catch (e: Throwable) {
      throw e.asFailure()
    }

    if (response.status.isSuccess()) {
      val body = try {
        response.body<DevicesResponse>()
      } catch (e: Throwable) {
        // A success status whose body does not decode as DevicesResponse is reported as Malformed.
        throw ApiFailure.Malformed("", e)
      }
      return body.devices
    }

    // Error bodies are optional; an unreadable one falls back to empty message and code.
    val errorBody = runCatching { response.body<ApiErrorBody>() }.getOrNull()
    val message = errorBody?.message?.takeUnless { it.isBlank() } ?: ""
    val code = errorBody?.error ?: ""
    when (val status = response.status.value) {
      401 -> {
        tokens.write(null)
        throw ApiFailure.Unauthorized(message)
      }
      404 -> throw ApiFailure.NotFound(message)
      else -> throw if (status in 500..599) {
        ApiFailure.ServerError(response.status.value, message)
      } else {
        ApiFailure.Rejected(code, message)
      }
    }
  }

}
