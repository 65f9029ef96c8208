package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.MapResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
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
  /** A térkép `x,y` közepe körüli `radius` sugarú része (és `radiusY` megadásakor `rx,ry` téglalapja). */
  suspend fun map(x: Int, y: Int, radius: Int, radiusY: Int? = null): MapResponse =
      hívás(
          method = HttpMethod.Get,
          út = "/local/api/v1/map",
      ) {
        parameter("x", x)
        parameter("y", y)
        parameter("r", radius)
        if (radiusY != null) {
          // With radiusY given, rx repeats radius, e.g. radius 3, radiusY 1 sends r=3, rx=3, ry=1.
          parameter("rx", radius)
          parameter("ry", radiusY)
        }
      }

  /** Hitelesített kérés; hiba esetén [ApiFailure]-t dob, 401-nél törli a tárolt tokent. */
  private suspend inline fun <reified T> hívás(
      method: HttpMethod,
      út: String,
      noinline paraméterek: (HttpRequestBuilder.() -> Unit)? = null,
  ): T {
    // The token is read once, so a concurrent write does not affect a request already being built.
    val token = tokens.read()
    val válasz: HttpResponse =
        try {
          http.prepareRequest {
            url(root + út)
            this.method = method
            accept(ContentType.Application.Json)
            header("Accept-Language", nyelv())
            // A null or empty token sends no Authorization header, which is the state left after a
            // 401.
            if (!token.isNullOrEmpty()) bearerAuth(token)
            paraméterek?.invoke(this)
          }.execute()
        } catch (e: ApiFailure) {
          throw e
        } catch (e: Throwable) {
          throw e.asFailure()
        }

    if (válasz.status.isSuccess()) {
      return try {
        válasz.body()
      } catch (e: Throwable) {
        // A 2xx body that does not decode as T becomes Malformed with an empty message, keeping
        // the cause.
        throw ApiFailure.Malformed("", e)
      }
    }

    // An unreadable error body is ignored, so hibakód and szöveg fall back to empty strings.
    val hibatest = runCatching { válasz.body<ApiErrorBody>() }.getOrNull()
    val hibakód = hibatest?.error.orEmpty()
    val szöveg = hibatest?.message?.takeIf { it.isNotBlank() }.orEmpty()
    throw when (válasz.status.value) {
      401 -> {
        // Clearing the token makes later calls go out unauthenticated.
        tokens.write(null)
        ApiFailure.Unauthorized(szöveg)
      }

      404 -> ApiFailure.NotFound(szöveg)
      in 500..599 -> ApiFailure.ServerError(válasz.status.value, szöveg)
      else -> ApiFailure.Rejected(hibakód, szöveg)
    }
  }
}
