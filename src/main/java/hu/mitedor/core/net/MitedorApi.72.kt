package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.OkResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.ParametersBuilder
import io.ktor.http.isSuccess
import io.ktor.http.parameters

class MitedorApi(
  private val http: HttpClient,
  private val root: String,
  /** Active-locale accessor; read per request for the `Accept-Language` header. */
  private val nyelv: () -> String,
  private val tokens: TokenStore,
) {

  /**
   * POST one tribe action: `action` plus the params added by [extra].
   * A 2xx reply is success; 401 clears the stored token and throws `Unauthorized`,
   * 404 throws `NotFound`, 5xx `ServerError`, anything else `Rejected`.
   */
  private suspend fun tribeAction(action: String, extra: ParametersBuilder.() -> Unit) {
    val token = tokens.read()
    val response = try {
      http.request("$root/local/api/v1/tribe/action") {
        method = HttpMethod.Post
        accept(ContentType.Application.Json)
        header(HttpHeaders.AcceptLanguage, nyelv())
        // A null or empty token sends no Authorization header at all.
        if (!token.isNullOrEmpty()) bearerAuth(token)
        setBody(
          FormDataContent(
            parameters {
              append("action", action)
              extra()
            },
          ),
        )
      }
    } catch (e: ApiFailure) {
      // Already-typed failures pass through unchanged; without this clause the Throwable catch
      // below would convert them again via asFailure.
      throw e
    } catch (e: Throwable) {
      throw e.asFailure()
    }
    if (response.status.isSuccess()) {
      // A 2xx reply still has to parse as OkResponse; an unreadable success body surfaces as
      // Malformed rather than returning normally.
      try { response.body<OkResponse>() } catch (t: Throwable) { throw ApiFailure.Malformed("", t) }
      return
    }
    // Error replies may carry a JSON body; an unreadable one is treated as absent.
    val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
    // A blank server message is normalised to "", the same as a missing one.
    val message = body?.message?.takeUnless { it.isBlank() } ?: ""
    val error = body?.error ?: ""
    when (response.status.value) {
      401 -> {
        // The token is cleared before throwing, so the next request finds it empty and sends no
        // bearer header.
        tokens.write(null)
        throw ApiFailure.Unauthorized(message)
      }
      404 -> throw ApiFailure.NotFound(message)
      in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
      else -> throw ApiFailure.Rejected(error, message)
    }
  }

  /** Apply offset/limit paging query params, omitting non-positive values. */
  private fun HttpRequestBuilder.paging(offset: Int, limit: Int) {
    if (offset > 0) parameter("offset", offset)
    if (limit > 0) parameter("limit", limit)
  }
}
