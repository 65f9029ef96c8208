package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.DailyResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.util.Locale

class MitedorApi(
    private val root: String,
    private val http: HttpClient = createHttpClient(),
    private val tokens: TokenStore,
    private val clock: ServerClock = ServerClock(),
    private val nyelv: () -> String = { Locale.getDefault().toLanguageTag() },
) {
 // --- /local/api/v1 ----------------------------------------------------

 /** `GET /local/api/v1/daily`: the daily summary. */
 suspend fun daily(): DailyResponse = call(HttpMethod.Get, "/local/api/v1/daily")

 // --- transport --------------------------------------------------------

 /**
  * Sends the request with the stored bearer token, if any, and turns every way it can fail
  * into an [ApiFailure] subtype.
  */
 private suspend inline fun <reified T> call(
  method: HttpMethod,
  path: String,
 ): T {
  val token = tokens.read()

  val response: HttpResponse =
   try {
    // root and path are joined as plain text, so root should not end with a slash.
    http.request(root + path) {
     this.method = method
     accept(ContentType.Application.Json)
     // The user's language goes with every request.
     header(HttpHeaders.AcceptLanguage, nyelv())
     if (!token.isNullOrEmpty()) {
      bearerAuth(token)
     }
    }
   } catch (failure: ApiFailure) {
    // Failures already typed as ApiFailure pass through unchanged instead of being wrapped again
    // by asFailure.
    throw failure
   } catch (error: Throwable) {
    // Transport errors: DNS failure, connection refused, a dropped socket.
    throw error.asFailure()
   }

  if (response.status.isSuccess()) {
   return decode<T>(response)
  }

  // An error body that cannot be read counts as no body.
  val body: ApiErrorBody? =
   try {
    response.body<ApiErrorBody>()
   } catch (ignored: Throwable) {
    null
   }
  // A blank message becomes "", so whitespace-only text never reaches the failure.
  val message = body?.message?.ifBlank { null } ?: ""
  val code = body?.error.orEmpty()

  when (response.status.value) {
   // The stored token is no longer accepted, so it is dropped.
   401 -> {
    // Clearing the token first means the next call goes out with no Authorization header, since
    // null or empty tokens are skipped.
    tokens.write(null)
    throw ApiFailure.Unauthorized(message)
   }

   // Only Rejected keeps the server's error code; 401, 404 and 5xx failures carry just the
   // message.
   404 -> throw ApiFailure.NotFound(message)
   in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
   else -> throw ApiFailure.Rejected(code, message)
  }
 }

 private suspend inline fun <reified T> decode(response: HttpResponse): T {
  val body =
   try {
    response.body<T>()
   } catch (error: Throwable) {
    // A body that does not match the expected type is a protocol error.
    throw ApiFailure.Malformed("", error)
   }

  // Responses that carry the server time keep the clock in step.
  val time =
   when (body) {
    is DailyResponse -> body.serverTime
    else -> null
   }
  // A DailyResponse without serverTime leaves the clock untouched.
  if (time != null) {
   clock.observe(time)
  }

  return body
 }

}
