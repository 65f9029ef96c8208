package hu.mitedor.core.net

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class MitedorApi(
    private val root: String,
    private val http: HttpClient = MitedorHttpClient.create(),
) {
    /** Fetch image bytes by path or full URL. Throws ApiFailure on failure, including a 304 response. */
    suspend fun imageBytes(path: String): ByteArray =
        when (val valasz = imageConditional(path, etag = null)) {
            is KepValasz.Uj -> valasz.bajtok
            // No If-None-Match is sent with a null etag, so a 304 here is unexpected and treated
            // as failure.
            KepValasz.NemValtozott -> throw ApiFailure.NotFound("", IllegalStateException("image $path -> 304"))
        }

    /**
     * Fetch an image, honouring an optional ETag.
     * Sends If-None-Match when [etag] is given; a 304 response returns
     * NemValtozott (the caller's cached bytes are still valid).
     */
    suspend fun imageConditional(path: String, etag: String?): KepValasz {
        // Anything starting with "http" (including https) is used as-is; otherwise path is
        // concatenated with no separator, so root or path must carry the slash.
        val full = if (path.startsWith("http")) path else "$root$path"
        val response: HttpResponse = try {
            http.prepareGet(full) {
                accept(ContentType.Image.Any)
                if (!etag.isNullOrBlank()) header("If-None-Match", etag)
            }.execute()
        } catch (t: Throwable) {
            throw t.asFailure()
        }

        // Must precede the isSuccess check: 304 is not 2xx and would otherwise be thrown as a
        // failure.
        if (response.status == HttpStatusCode.NotModified) return KepValasz.NemValtozott
        if (!response.status.isSuccess()) {
            throw ApiFailure.NotFound("", IllegalStateException("image $path -> ${response.status.value}"))
        }
        val bytes: ByteArray = response.body()
        // etag is null when the response has no ETag header.
        return KepValasz.Uj(bajtok = bytes, etag = response.headers[HttpHeaders.ETag])
    }

}
