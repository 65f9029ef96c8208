package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.MailResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

// The mail request of MitedorApi: it reads the stored token, sends a GET for the mail list,
// and turns the reply or the error into a result or a failure.
// Used here, declared elsewhere in the class:
//   private fun HttpRequestBuilder.paging(offset: Int, limit: Int)
internal class MitedorApi(
    private val http: HttpClient,
    private val tokens: TokenStore,
    private val root: String,
    private val nyelv: () -> String,
) {
    /** GET /local/api/v1/mail: egy mappa leveleinek lapozható listája. */
    suspend fun mail(folder: String, offset: Int, limit: Int): MailResponse =
        call(HttpMethod.Get, "/local/api/v1/mail") {
            parameter("folder", folder)
            paging(offset, limit)
        }

    /**
     * Egy kérés teljes útja: elkészíti, elküldi, a választ dekódolja, a hibát típusos
     * [ApiFailure]-ré alakítja. A [prepare] adja hozzá, amiben az egyes hívások különböznek.
     */
    private suspend inline fun <reified T : Any> call(
        method: HttpMethod,
        path: String,
        prepare: HttpRequestBuilder.() -> Unit = {},
    ): T {
        val token = tokens.read()
        val response =
            try {
                http.request {
                    url(root + path)
                    this.method = method
                    accept(ContentType.Application.Json)
                    // nyelv is called again for every request, so a language change applies from
                    // the next call.
                    header(HttpHeaders.AcceptLanguage, nyelv())
                    // A null or empty token sends the request without a bearer header.
                    if (!token.isNullOrEmpty()) bearerAuth(token)
                    prepare()
                }
            } catch (failure: ApiFailure) {
                // ApiFailure is rethrown unchanged so the Throwable branch below does not convert
                // it a second time.
                throw failure
            } catch (thrown: Throwable) {
                throw thrown.asFailure() // minden más hiba ApiFailure-ré alakítva
            }

        if (response.status.isSuccess()) {
            return try {
                response.body<T>()
            } catch (thrown: Throwable) {
                // A success status whose body does not decode as T is reported as Malformed.
                throw ApiFailure.Malformed("", thrown)
            }
        }

        // Sikertelen válasz: ha a hibatest nem dekódolható, null.
        val body =
            try {
                response.body<ApiErrorBody>()
            } catch (_: Throwable) {
                // An unreadable error body leaves both code and message as empty strings.
                null
            }
        val code = body?.error.orEmpty()
        val message = body?.message?.takeIf { it.isNotBlank() }.orEmpty()

        when (response.status.value) {
            // After this 401 the cleared token makes the next call go out without an Authorization
            // header.
            401 -> {
                // A tárolt token törlődik.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
        }

        // Only 5xx statuses keep their number; every other non-success status not handled above
        // becomes Rejected with the server's error code.
        throw when {
            response.status.value in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }
}
