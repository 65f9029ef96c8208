/*
 * Turns the server's /local/api/v1 endpoints into typed suspend calls over one shared Ktor client.
 * Most calls read the TokenStore once, then send a JSON Accept header, an Accept-Language taken
 * from nyelv, and a Bearer header only for a non-empty token. Exceptions while sending go through
 * asFailure, and an ApiFailure already thrown is rethrown unchanged. A 2xx body decodes into the
 * expected model or becomes Malformed. Otherwise an optional ApiErrorBody is read: 401 clears the
 * stored token and becomes Unauthorized, 404 becomes NotFound, 500–599 ServerError, and the rest
 * Rejected. Some reads feed serverTime to ServerClock, and login and register store the returned
 * token.
 */
package hu.mitedor.core.net

import hu.mitedor.core.auth.InMemoryTokenStore
import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.AbuseFormResponse
import hu.mitedor.core.model.AcademyResponse
import hu.mitedor.core.model.AchievementsResponse
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.AwardsRankingResponse
import hu.mitedor.core.model.BuildingsResponse
import hu.mitedor.core.model.CommandsResponse
import hu.mitedor.core.model.CosmeticsResponse
import hu.mitedor.core.model.DailyResponse
import hu.mitedor.core.model.DeleteAllReportsResponse
import hu.mitedor.core.model.Device
import hu.mitedor.core.model.DevicesResponse
import hu.mitedor.core.model.EventsResponse
import hu.mitedor.core.model.ExchangeResponse
import hu.mitedor.core.model.FarmResponse
import hu.mitedor.core.model.FlagsResponse
import hu.mitedor.core.model.GroupsResponse
import hu.mitedor.core.model.InventoryResponse
import hu.mitedor.core.model.InviteResponse
import hu.mitedor.core.model.KillRankingResponse
import hu.mitedor.core.model.LoginResponse
import hu.mitedor.core.model.MailMessage
import hu.mitedor.core.model.MailOneResponse
import hu.mitedor.core.model.MailResponse
import hu.mitedor.core.model.MapResponse
import hu.mitedor.core.model.MarketResponse
import hu.mitedor.core.model.MartyrRankingResponse
import hu.mitedor.core.model.MeResponse
import hu.mitedor.core.model.MiniMapResponse
import hu.mitedor.core.model.NearbyTribesResponse
import hu.mitedor.core.model.NotificationsResponse
import hu.mitedor.core.model.OkResponse
import hu.mitedor.core.model.PlannerResponse
import hu.mitedor.core.model.PlayerRankingResponse
import hu.mitedor.core.model.PremiumResponse
import hu.mitedor.core.model.PromosResponse
import hu.mitedor.core.model.QuestsResponse
import hu.mitedor.core.model.QuickButtonsResponse
import hu.mitedor.core.model.RelicsResponse
import hu.mitedor.core.model.Report
import hu.mitedor.core.model.ReportResponse
import hu.mitedor.core.model.ReportsResponse
import hu.mitedor.core.model.RespawnResponse
import hu.mitedor.core.model.RestartResponse
import hu.mitedor.core.model.RestartStatusResponse
import hu.mitedor.core.model.ScavengeResponse
import hu.mitedor.core.model.ShareResponse
import hu.mitedor.core.model.SimulationResponse
import hu.mitedor.core.model.StatsHistoryResponse
import hu.mitedor.core.model.SupportListResponse
import hu.mitedor.core.model.SupportTicketResponse
import hu.mitedor.core.model.TribeRankingResponse
import hu.mitedor.core.model.TribeResponse
import hu.mitedor.core.model.UnitsResponse
import hu.mitedor.core.model.VacationResponse
import hu.mitedor.core.model.VillageInfoResponse
import hu.mitedor.core.model.VillageViewResponse
import hu.mitedor.core.model.WarsRankingResponse
import hu.mitedor.core.model.WarsResponse
import hu.mitedor.core.model.WorldRankingResponse
import hu.mitedor.core.model.WorldsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.ParametersBuilder
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import io.ktor.serialization.kotlinx.json.json
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Classifies any throwable into an [ApiFailure].
 *
 * Walks the cause chain (up to eight links), because a TLS failure usually surfaces wrapped
 * in other exceptions — an [java.io.IOException] wrapping an [javax.net.ssl.SSLException]
 * wrapping a certificate error — and any link in that chain may reveal it.
 */
internal fun Throwable.asFailure(): ApiFailure {
    // The walk starts at the receiver itself, so its own class name and message are tested before
    // any of its causes.
    var cause: Throwable? = this
    var hops = 0
    // hops counts the throwables examined, so at most eight are checked: the receiver and up to
    // seven causes. The cap also ends the loop if a cause chain points back to an earlier link.
    while (cause != null && hops < 8) {
        // The class simple name and the message are joined and lowercased with Locale.ROOT, so
        // matching ignores case and the device locale. A missing name or message adds nothing. For
        // a CertPathValidatorException the text starts with "certpathvalidatorexception ", which
        // contains "certpath".
        val text = "${cause::class.simpleName ?: ""} ${cause.message ?: ""}".lowercase(Locale.ROOT)
        // These are substring tests, so a hit anywhere in the name or the message counts. A
        // message containing "handshake" classifies the failure as Insecure even when no SSL class
        // is in the chain.
        if (text.contains("ssl") ||
            text.contains("certificate") ||
            text.contains("certpath") ||
            text.contains("trust anchor") ||
            text.contains("handshake")
        ) {
            // The failure wraps the outermost throwable, not the matching link, so the whole chain
            // stays reachable through its cause. The message is left empty.
            return ApiFailure.Insecure("", this)
        }
        // Moves one link down; a null cause ends the loop before the hop limit is reached.
        cause = cause.cause
        hops++
    }
    // No examined link matched, so the failure counts as reachability trouble, which
    // ApiFailure.retryable treats as worth retrying.
    return ApiFailure.Unreachable("", this)
}

/**
 * A Mitedor *alkalmazás-API*-jának (`/local/api/vX/...`) Ktor-kliense.
 *
 * ## Hibakezelés
 * A hívások hiba esetén [ApiFailure]-t dobnak; a kapcsolati és egyéb hibák is [ApiFailure]-ré
 * alakulnak.
 *
 * ## 401 kezelése
 * Ha egy hívás **hitelesítési hibát** ad, a kliens **törli a tárolt tokent**, majd
 * [ApiFailure.Unauthorized]-t dob.
 */
class MitedorApi(
    baseUrl: String,
    private val tokens: TokenStore = InMemoryTokenStore(),
    val clock: ServerClock = ServerClock(),
    engine: HttpClientEngine? = null,
    private val nyelv: () -> String = { "hu" },
) {
    private val root = baseUrl.trimEnd('/')
    // ignoreUnknownKeys lets replies carry fields the models do not declare. encodeDefaults writes
    // default-valued fields into JSON bodies. explicitNulls = false leaves null properties out, so
    // a LoginRequest with a null device is sent with no device key.
    private val json = Json { ignoreUnknownKeys = true; isLenient = false; encodeDefaults = true; explicitNulls = false }
    // An injected engine is used when given, for example a mock engine in tests; otherwise
    // HttpClient() uses the engine found on the classpath. config derives a client with the
    // settings below.
    private val http = (if (engine != null) HttpClient(engine) else HttpClient()).config {
        // Registers the json instance for both JSON request bodies, such as LoginRequest, and
        // body<T>() decoding of replies.
        install(ContentNegotiation) { json(json) }
        // With expectSuccess off, Ktor returns non-2xx responses instead of throwing. This is what
        // lets every method here inspect the status and the optional ApiErrorBody itself.
        expectSuccess = false
    }

    // Closes the one client shared by every method of this instance, so calls made afterwards go
    // to a closed client.
    fun close() = http.close()

    /** Bejelentkezés: küld; a válaszból a tokent azonnal a tárolóba írja. */
    suspend fun login(username: String, password: String, device: String): LoginResponse {
        // Only the send is guarded here. Decoding is handled separately below, so a bad body
        // becomes Malformed rather than passing through asFailure.
        val valasz = try {
            http.request("$root/local/api/v1/auth/login") {
                method = HttpMethod.Post
                accept(ContentType.Application.Json)
                // nyelv is invoked for every request, so a language change applies from the next
                // call on without rebuilding the client.
                header("Accept-Language", nyelv())
                // The JSON content type makes ContentNegotiation serialize LoginRequest with the
                // json instance. No Bearer header is sent, because this call is what obtains a
                // token.
                contentType(ContentType.Application.Json)
                setBody(LoginRequest(username, password, device))
            }
        } catch (hiba: ApiFailure) {
            // An ApiFailure raised while sending is rethrown unchanged, so the Throwable branch
            // below does not reclassify it through asFailure.
            throw hiba
        } catch (tores: Throwable) {
            // Transport errors are mapped to an ApiFailure.
            throw tores.asFailure()
        }
        // Non-2xx replies are handled before any attempt to decode a LoginResponse.
        if (!valasz.status.isSuccess()) {
            // runCatching swallows decoding problems, so an empty or non-JSON error page gives
            // null. The failure below then carries empty strings instead of becoming Malformed.
            val hiba = runCatching { valasz.body<ApiErrorBody>() }.getOrNull()
            // A blank server message is normalised to "", so "   " and a missing message look the
            // same to callers.
            val uzenet = hiba?.message?.takeIf { it.isNotBlank() } ?: ""
            val tipus = hiba?.error ?: ""
            val kod = valasz.status.value
            throw when {
                // A 401 clears whatever token is stored even on login, so a rejected login also
                // drops an earlier session kept on this device. The store is empty before the
                // caller sees Unauthorized.
                kod == 401 -> { tokens.write(null); ApiFailure.Unauthorized(uzenet) }
                kod == 404 -> ApiFailure.NotFound(uzenet)
                // The range is inclusive, so 500 and 599 are ServerError. Statuses such as 403 or
                // 409 fall through to Rejected, carrying the server's error code from
                // ApiErrorBody.
                kod in 500..599 -> ApiFailure.ServerError(kod, uzenet)
                else -> ApiFailure.Rejected(tipus, uzenet)
            }
        }
        val visszajott = try {
            valasz.body<LoginResponse>()
        } catch (tores: Throwable) {
            // A 2xx whose body is not a LoginResponse is reported as Malformed, and the token
            // store is not written.
            throw ApiFailure.Malformed("", tores)
        }
        // The token is stored only after a successful decode, so a caller receiving this response
        // can make authenticated calls straight away.
        tokens.write(visszajott.token)
        return visszajott
    }

    /* ── Auth ─────────────────────────────────────────────────────────────── */

    public suspend fun logout() {
        // Everything sits in try/finally, so the local token is wiped both on success and on every
        // failure path. The original failure still propagates once the finally block has run.
        try {
            // Read before sending, so the Bearer header names the session being ended.
            val token = tokens.read()
            val response = try {
                http.request(root + "/local/api/v1/auth/logout") {
                    method = HttpMethod.Post
                    accept(ContentType.Application.Json)
                    header("Accept-Language", nyelv())
                    // With no stored token the logout request is still sent, just without an
                    // Authorization header.
                    if (!token.isNullOrEmpty()) bearerAuth(token)
                }
            } catch (failure: ApiFailure) {
                throw failure
            } catch (t: Throwable) {
                throw t.asFailure()
            }
            // The status mapping matches the other calls. Its 401 branch clears the token, and the
            // finally block clears it again.
            if (!response.status.isSuccess()) {
                val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
                val message = body?.message?.takeUnless { it.isBlank() } ?: ""
                val code = body?.error ?: ""
                val status = response.status.value
                throw when {
                    status == 401 -> {
                        // The server no longer accepts the stored token.
                        tokens.write(null)
                        ApiFailure.Unauthorized(message)
                    }
                    status == 404 -> ApiFailure.NotFound(message)
                    status in 500..599 -> ApiFailure.ServerError(response.status.value, message)
                    else -> ApiFailure.Rejected(code, message)
                }
            }
            try {
                // The decoded OkResponse is discarded. Decoding only checks that the reply has the
                // expected shape; if it does not, the result is Malformed.
                response.body<OkResponse>()
            } catch (t: Throwable) {
                throw ApiFailure.Malformed("", t)
            }
        } finally {
            // The session ends locally whether or not the server acknowledged it, so the
            // stored token is always cleared; any failure is still rethrown.
            tokens.write(null)
        }
    }

  /** `GET /local/api/v1/auth/devices`. On 401 the stored token is cleared. */
  suspend fun devices(): List<Device> {
    // The token is read once, before the request is built, so a change to the store during the
    // call does not affect this request.
    val token = tokens.read()
    val response: HttpResponse = try {
      http.request(root + "/local/api/v1/auth/devices") {
        method = HttpMethod.Get
        accept(ContentType.Application.Json)
        header("Accept-Language", nyelv())
        if (!token.isNullOrEmpty()) {
          bearerAuth(token)
        }
      }
    } catch (failure: ApiFailure) {
      throw failure
    } catch (e: Throwable) {
      throw e.asFailure()
    }

    // Here the success path comes first and returns early. Everything after it handles non-2xx
    // statuses.
    if (response.status.isSuccess()) {
      val body = try {
        response.body<DevicesResponse>()
      } catch (e: Throwable) {
        throw ApiFailure.Malformed("", e)
      }
      // Only the devices list is returned; any other field of DevicesResponse is dropped.
      return body.devices
    }

    // Error bodies are optional; an unreadable one falls back to empty message and code.
    val errorBody = runCatching { response.body<ApiErrorBody>() }.getOrNull()
    val message = errorBody?.message?.takeUnless { it.isBlank() } ?: ""
    val code = errorBody?.error ?: ""
    // The status is bound so the else branch can split 5xx from other codes without reading it
    // again.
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

    // ---- Auth. ----

    /**
     * Revoke a device — form-encoded body. 401/404 hibák is ApiFailure.
     */
    suspend fun revokeDevice(id: String) {
        // Read once, before the request is built.
        val token = tokens.read()
        val res = try {
            // The URL is set inside the builder instead of being passed as an argument; the
            // resulting request is the same.
            http.request {
                url(root + "/local/api/v1/auth/devices")
                // A POST to the path that devices() reads with GET; the method alone distinguishes
                // revoking from listing.
                method = HttpMethod.Post
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
                // The device id is sent as a URL-encoded form field. FormDataContent supplies its
                // own application/x-www-form-urlencoded content type, so no contentType call is
                // needed.
                setBody(FormDataContent(parameters { append("id", id) }))
            }
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (!res.status.isSuccess()) {
            val body = runCatching { res.body<ApiErrorBody>() }.getOrNull()
            val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
            val error = body?.error ?: ""
            // 401 clears the store and throws Unauthorized. 404 surfaces as NotFound, which
            // ApiFailure describes as gone or never existed rather than a fault.
            when (res.status.value) {
                401 -> {
                    // The server no longer accepts the stored token: forget it.
                    tokens.write(null)
                    throw ApiFailure.Unauthorized(message)
                }
                404 -> throw ApiFailure.NotFound(message)
                in 500..599 -> throw ApiFailure.ServerError(res.status.value, message)
                else -> throw ApiFailure.Rejected(error, message)
            }
        }
        try {
            // The OkResponse is decoded only to confirm the reply's shape; its contents are not
            // used.
            res.body<OkResponse>()
        } catch (e: Throwable) {
            throw ApiFailure.Malformed("", e)
        }
    }

    // Exposes root, the base URL with trailing slashes removed, onto which every relative path in
    // this class is appended.
    val serverRoot: String get() = root

    /** Is a token stored? */
    suspend fun hasToken(): Boolean = !tokens.read().isNullOrEmpty()

    // ----- Authentikacio ----------------------------------------------------

    /** Regisztracio; sikeres hivasnal a tokent a tokentarba is irja. */
    suspend fun register(
        username: String,
        password: String,
        device: String?,
    ): LoginResponse {
        // Same flow as login, against the register endpoint and with no Bearer header.
        val response: HttpResponse =
            try {
                http.request {
                    url(root + "/local/api/v1/auth/register")
                    method = HttpMethod.Post
                    accept(ContentType.Application.Json)
                    header("Accept-Language", nyelv())
                    contentType(ContentType.Application.Json)
                    // device is nullable here. With explicitNulls off, a null device is left out
                    // of the JSON entirely rather than sent as null.
                    setBody(LoginRequest(username, password, device))
                }
            } catch (failure: ApiFailure) {
                throw failure
            } catch (e: Throwable) {
                throw e.asFailure()
            }

        // The error mapping mirrors login: 401 clears the store, 404 is NotFound, 500–599 is
        // ServerError, and anything else is Rejected with the error code.
        if (!response.status.isSuccess()) {
            val error = runCatching { response.body<ApiErrorBody>() }.getOrNull()
            val message = error?.message?.takeUnless { it.isBlank() } ?: ""
            val code = error?.error ?: ""
            when (response.status.value) {
                401 -> {
                    // An unauthorized answer invalidates the stored token.
                    tokens.write(null)
                    throw ApiFailure.Unauthorized(message)
                }
                404 -> throw ApiFailure.NotFound(message)
                in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
                else -> throw ApiFailure.Rejected(code, message)
            }
        }

        // getOrElse rethrows a decode failure as Malformed before also runs, so the token is
        // written only for a successfully decoded response.
        return runCatching { response.body<LoginResponse>() }
            .getOrElse { throw ApiFailure.Malformed("", it) }
            .also { tokens.write(it.token) }
    }

    /** `GET /local/api/v1/me`. */
    suspend fun me(): MeResponse = getMe("/local/api/v1/me")

    /**
     * `GET` of a JSON body with the stored Bearer. A 2xx is decoded to [MeResponse] and feeds
     * the [ServerClock]; an `ApiErrorBody` reply is mapped onto the [ApiFailure] hierarchy.
     *
     * @throws ApiFailure on a failed request, an error status, or an undecodable body.
     */
    private suspend inline fun getMe(path: String): MeResponse {
        // Read once. A null or empty token means the request is sent unauthenticated.
        val token = tokens.read()

        val response: HttpResponse = try {
            // The builder is filled first and then executed through HttpStatement against http.
            // The response is handled exactly as in the other helpers.
            HttpStatement(
                HttpRequestBuilder().apply {
                    url(root + path)
                    method = HttpMethod.Get
                    accept(ContentType.Application.Json)
                    header(HttpHeaders.AcceptLanguage, nyelv())
                    // An empty string counts as no token, so a store holding "" never produces a
                    // bare "Bearer " header.
                    if (!token.isNullOrEmpty()) bearerAuth(token)
                },
                http,
            ).execute()
        } catch (f: ApiFailure) {
            throw f
        } catch (t: Throwable) {
            throw t.asFailure()
        }

        // On success the decoded body also feeds the ServerClock before it is returned.
        if (response.status.isSuccess()) {
            val body = try {
                response.body<MeResponse>()
            } catch (t: Throwable) {
                throw ApiFailure.Malformed("", t)
            }
            // ServerClock.observe ignores a serverTime of 0 or less, so a reply without a usable
            // timestamp keeps the previous offset. Otherwise offset = serverTime − device seconds;
            // for example 1000 − 990 gives 10.
            clock.observe(body.serverTime)
            return body
        }

        val apiError = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // orEmpty turns a null (missing or blank) message into "", the same result as the ?: ""
        // form used elsewhere.
        val message = apiError?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val errorName = apiError?.error.orEmpty()
        // The 401 branch clears the store first, so by the time the caller handles Unauthorized,
        // hasToken() already reports false.
        throw when (response.status.value) {
            401 -> {
                // The stored token was rejected, so drop it.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(errorName, message)
        }
    }

    // Goes through the generic request helper below, which passes serverTime to the clock only
    // when the decoded type is BuildingsResponse.
    suspend fun buildings(): BuildingsResponse =
        request(path = "/local/api/v1/village/buildings")

    // method defaults to GET. T is reified so the body can decode into the caller's type, which
    // also lets the helper test for BuildingsResponse.
    private suspend inline fun <reified T : Any> request(
        method: HttpMethod = HttpMethod.Get,
        path: String,
    ): T {
        // Read once, before the request is prepared.
        val token = tokens.read()
        val response = try {
            // prepareRequest builds an HttpStatement and execute() runs it. The response is then
            // handled like a direct request.
            http.prepareRequest(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // Bearer csak nem ures token eseten kerul a kerdesbe.
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }.execute()
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        if (response.status.isSuccess()) {
            val parsed: T = try {
                // response.call.body performs the same body decoding as response.body used
                // elsewhere.
                response.call.body<T>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
            // The type test limits clock sync to BuildingsResponse; other types decoded through
            // this helper leave the ServerClock untouched.
            if (parsed is BuildingsResponse) {
                clock.observe(parsed.serverTime)
            }
            return parsed
        }

        // Hibas valasznal a body parsolasa nem kotelezo; ha nem sikerul, uzenet nelkul megyunk tovabb.
        val errorBody = runCatching { response.call.body<ApiErrorBody>() }.getOrNull()
        // A blank or missing message becomes "", so callers never see whitespace-only text.
        val message = errorBody?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = errorBody?.error.orEmpty() // hibakod ha jott; amugy ures

        // Same mapping as the other helpers; a 401 clears the store before Unauthorized is thrown.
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

    /**
     * Egységek listája + szervidő (az órát itt szinkronizáljuk). Hibára a szerződés
     * szerinti hibatest tükröződik.
     */
    public suspend fun units(): UnitsResponse {
        // Read once, before the request is built.
        val token = tokens.read()
        val response = try {
            http.request(root + "/local/api/v1/village/units") {
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        // On success the units reply also feeds the ServerClock before it is returned.
        if (response.status.isSuccess()) {
            val body = try {
                response.body<UnitsResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
            // A serverTime of 0 or less is ignored by ServerClock, so the previous correction
            // stays in place.
            clock.observe(body.serverTime)
            return body
        }
        val errorBody = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = errorBody?.message?.takeUnless { it.isBlank() } ?: ""
        val error = errorBody?.error ?: ""
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and anything else is
        // Rejected with the error code.
        throw when (response.status.value) {
            401 -> {
                // Az elutasított tokent töröljük.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(error, message)
        }
    }

    // offset and limit go through paging, which drops non-positive values; folder is optional.
    public suspend fun reports(offset: Int, limit: Int, folder: String?): ReportsResponse {
        val token = tokens.read()
        val response: HttpResponse = try {
            // The request is assembled in a standalone builder and executed through HttpStatement
            // inside the try, so exceptions from either step are classified.
            val builder = HttpRequestBuilder().apply {
                url(root + "/local/api/v1/reports")
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
                // paging omits zero or negative values. Offset 0 with limit 20 sends only
                // limit=20; offset 40 with limit 20 sends both.
                paging(offset, limit)
                // A null folder sends no folder parameter, while an empty string is still sent as
                // folder=.
                if (folder != null) parameter("folder", folder)
            }
            HttpStatement(builder, http).execute()
        } catch (failure: ApiFailure) {
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        if (response.status.isSuccess()) {
            try {
                // The return sits inside the try, so a decode failure is turned into Malformed.
                return response.body<ReportsResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
        }

        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
        val error = body?.error ?: ""
        // The status is bound once here and reused for ServerError.
        throw when (val status = response.status.value) {
            401 -> {
                // The stored token is no longer accepted, so forget it.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(status, message)
            else -> ApiFailure.Rejected(error, message)
        }
    }

    // A null name adds no query parameter; any non-null value, even an empty one, is sent as name.
    public suspend fun statsHistory(name: String?): StatsHistoryResponse =
        doGet("/local/api/v1/stats/history") {
            name?.let { parameter("name", it) }
        }

    /**
     * One authenticated GET. The stored token is read per request and sent as bearer when present;
     * a 401 clears the stored token and surfaces as Unauthorized, other failed statuses map to the
     * matching ApiFailure.
     */
    private suspend inline fun <reified T> doGet(
        path: String,
        crossinline params: HttpRequestBuilder.() -> Unit = {},
    ): T {
        // Read once, before the request is built.
        val token = tokens.read()
        // runCall keeps an ApiFailure as it is and classifies anything else through asFailure, the
        // same pattern the other methods write out in full.
        val response = runCall {
            http.get {
                url("$root$path")
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
                // params runs last, so it adds its query parameters after the common headers. It
                // is crossinline so it can run inside the http.get builder lambda.
                params()
            }
        }
        if (response.status.isSuccess()) {
            // runCatching with getOrElse turns any decode failure into Malformed.
            return runCatching { response.body<T>() }
                .getOrElse { throw ApiFailure.Malformed("", it) }
        } else {
            val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
            val code = body?.error.orEmpty()
            val message = body?.message?.takeIf { it.isNotBlank() }.orEmpty()
            // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and the rest are
            // Rejected with the error code.
            when (response.status.value) {
                401 -> {
                    tokens.write(null)
                    throw ApiFailure.Unauthorized(message)
                }
                404 -> throw ApiFailure.NotFound(message)
                in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
                else -> throw ApiFailure.Rejected(code, message)
            }
        }
    }

    /** Runs one transport call; an [ApiFailure] passes through, anything else goes through [asFailure]. */
    private inline fun <T> runCall(block: () -> T): T = try {
        // Because runCall is inline, block may call suspending functions such as http.get when
        // used from a suspend function.
        block()
    } catch (failure: ApiFailure) {
        // An ApiFailure is passed through so it is not reclassified as Insecure or Unreachable.
        throw failure
    } catch (e: Throwable) {
        throw e.asFailure()
    }

    /** A jelentés lekérése: a válasz `report` mezője. */
    suspend fun report(id: Long): Report {
        // Read once, before the request is built.
        val token = tokens.read()
        val response = try {
            // Same path as reports(); the id parameter selects a single report instead of a page.
            http.request(root + "/local/api/v1/reports") {
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
                // The id is sent in decimal form; 42 becomes id=42.
                parameter("id", id)
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        if (response.status.isSuccess()) {
            val payload = try {
                response.body<ReportResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
            // Only the report field of ReportResponse is returned.
            return payload.report
        }

        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val error = body?.error ?: ""
        // 401 clears the store first, 404 is NotFound, 500–599 is ServerError, and anything else
        // is Rejected.
        throw when (response.status.value) {
            401 -> {
                // A lejárt vagy érvénytelen token törlése.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(error, message)
        }
    }

    // The mail request of MitedorApi: it reads the stored token, sends a GET for the mail list,
    // and turns the reply or the error into a result or a failure.
    /** GET /local/api/v1/mail: egy mappa leveleinek lapozható listája. */
    suspend fun mail(folder: String, offset: Int, limit: Int): MailResponse =
        call(HttpMethod.Get, "/local/api/v1/mail") {
            // folder is always sent, even when empty. paging then adds offset and limit only when
            // they are positive.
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
        // Read once; every call through this helper shares the same header setup.
        val token = tokens.read()
        val response =
            try {
                http.request {
                    url(root + path)
                    this.method = method
                    accept(ContentType.Application.Json)
                    header(HttpHeaders.AcceptLanguage, nyelv())
                    if (!token.isNullOrEmpty()) bearerAuth(token)
                    // prepare runs last, after the common headers, so each caller adds only what
                    // differs, such as query parameters.
                    prepare()
                }
            } catch (failure: ApiFailure) {
                throw failure
            } catch (thrown: Throwable) {
                throw thrown.asFailure() // minden más hiba ApiFailure-ré alakítva
            }

        if (response.status.isSuccess()) {
            return try {
                // T is reified, so the body decodes straight into the caller's type.
                response.body<T>()
            } catch (thrown: Throwable) {
                throw ApiFailure.Malformed("", thrown)
            }
        }

        // Sikertelen válasz: ha a hibatest nem dekódolható, null.
        val body =
            try {
                // A plain try/catch is used here instead of runCatching; either way an unreadable
                // error body becomes null.
                response.body<ApiErrorBody>()
            } catch (_: Throwable) {
                null
            }
        val code = body?.error.orEmpty()
        val message = body?.message?.takeIf { it.isNotBlank() }.orEmpty()

        // The when handles 401 and 404 and has no else, so every other status falls through to the
        // throw below.
        when (response.status.value) {
            401 -> {
                // A tárolt token törlődik.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
        }

        // For the remaining statuses, 500–599 is ServerError and anything else is Rejected.
        throw when {
            response.status.value in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }

    /** Egyetlen levél lekérése azonosító alapján. */
    suspend fun message(id: Long): MailMessage {
        // Read once, before the builder is filled.
        val token = tokens.read()
        val response: HttpResponse = try {
            val builder = HttpRequestBuilder()
            // Same path as mail(); the id parameter asks for a single message instead of a folder
            // page.
            builder.url(root + "/local/api/v1/mail")
            builder.method = HttpMethod.Get
            builder.accept(ContentType.Application.Json)
            builder.header("Accept-Language", nyelv())
            if (!token.isNullOrEmpty()) {
                builder.bearerAuth(token)
            }
            builder.parameter("id", id)
            // The builder is executed through HttpStatement inside the try, so exceptions are
            // classified like any send error.
            HttpStatement(builder, http).execute()
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        if (response.status.isSuccess()) {
            val parsed = try {
                response.body<MailOneResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
            // Only the message field of MailOneResponse is returned.
            return parsed.message
        }

        // Hibás válasz: a szerver hibatörzse nem kötelező, ezért a feldolgozás hibája nem végzetes.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val error = body?.error ?: ""
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and the rest are
        // Rejected.
        throw when (response.status.value) {
            401 -> {
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(error, message)
        }
    }

    /** GET /local/api/v1/notifications (lapozva). */
    suspend fun notifications(
        offset: Int,
        limit: Int,
    ): NotificationsResponse = send(HttpMethod.Get, "/local/api/v1/notifications") { paging(offset, limit) }

    /**
     * Kérésküldés: a sikeres választ [T]-ként olvassa be, a hibás válaszokat [ApiFailure]-re képezi le.
     */
    private suspend inline fun <reified T> send(
        method: HttpMethod,
        path: String,
        noinline configure: (HttpRequestBuilder.() -> Unit)? = null,
    ): T {
        // Read once, before the request is prepared.
        val token = tokens.read()
        val response =
            try {
                // prepareRequest takes the full URL; execute() then runs the statement.
                http.prepareRequest(root + path) {
                    this.method = method
                    accept(ContentType.Application.Json)
                    header(HttpHeaders.AcceptLanguage, nyelv())
                    // Token nélkül is küldhető a kérés; ha van token, Bearer fejlécként megy.
                    if (!token.isNullOrEmpty()) bearerAuth(token)
                    // configure is nullable. When it is null, only the common headers are set.
                    configure?.invoke(this)
                }.execute()
            } catch (e: ApiFailure) {
                throw e
            } catch (t: Throwable) {
                throw t.asFailure()
            }
        // The return sits inside the try, so only a decode failure turns into Malformed.
        if (response.status.isSuccess()) {
            try {
                return response.body<T>()
            } catch (t: Throwable) {
                throw ApiFailure.Malformed("", t)
            }
        }
        val error = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = error?.message?.takeUnless { it.isBlank() }.orEmpty()
        val code = error?.error.orEmpty()
        // 401 and 404 throw inside the when; other statuses continue to the checks below.
        when (response.status.value) {
            401 -> {
                // A token érvénytelen: töröljük a tárolóból.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
        }
        // 500–599 is ServerError; every status that is still left ends as Rejected.
        if (response.status.value in 500..599) throw ApiFailure.ServerError(response.status.value, message)
        throw ApiFailure.Rejected(code, message)
    }

    // Besides decoding the commands, the success path also updates the ServerClock.
    suspend fun commands(): CommandsResponse {
        val token = tokens.read()
        val response: HttpResponse = try {
            // A standalone builder executed through HttpStatement, kept inside the try so
            // exceptions are classified.
            val builder = HttpRequestBuilder()
            builder.url(root + "/local/api/v1/commands")
            builder.method = HttpMethod.Get
            builder.accept(ContentType.Application.Json)
            builder.header("Accept-Language", nyelv())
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
            // serverTime from the commands reply updates the clock offset; a value of 0 or less is
            // ignored.
            clock.observe(result.serverTime)
            return result
        }

        // The error body is optional; an unreadable one just leaves the texts empty.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
        val error = body?.error ?: ""
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and anything else is
        // Rejected.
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

  /** A térkép `x,y` közepe körüli `radius` sugarú része (és `radiusY` megadásakor `rx,ry` téglalapja). */
  suspend fun map(x: Int, y: Int, radius: Int, radiusY: Int? = null): MapResponse =
      hívás(
          method = HttpMethod.Get,
          út = "/local/api/v1/map",
      ) {
        // The centre coordinates and the radius are always sent, as x, y and r.
        parameter("x", x)
        parameter("y", y)
        parameter("r", radius)
        // A non-null radiusY adds rx and ry on top of r; with radiusY null, only r is sent.
        if (radiusY != null) {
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
    // Read once, before the request is prepared.
    val token = tokens.read()
    val válasz: HttpResponse =
        try {
          // prepareRequest builds the statement with the URL set inside the builder; execute()
          // runs it.
          http.prepareRequest {
            url(root + út)
            this.method = method
            accept(ContentType.Application.Json)
            header("Accept-Language", nyelv())
            if (!token.isNullOrEmpty()) bearerAuth(token)
            // paraméterek is nullable; null leaves only the common headers.
            paraméterek?.invoke(this)
          }.execute()
        } catch (e: ApiFailure) {
          throw e
        } catch (e: Throwable) {
          throw e.asFailure()
        }

    if (válasz.status.isSuccess()) {
      return try {
        // T is inferred from the function's return type, so body() decodes into the caller's type.
        válasz.body()
      } catch (e: Throwable) {
        throw ApiFailure.Malformed("", e)
      }
    }

    // A missing or undecodable error body gives null, and with it an empty code and text.
    val hibatest = runCatching { válasz.body<ApiErrorBody>() }.getOrNull()
    val hibakód = hibatest?.error.orEmpty()
    val szöveg = hibatest?.message?.takeIf { it.isNotBlank() }.orEmpty()
    // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and the rest are Rejected.
    throw when (válasz.status.value) {
      401 -> {
        tokens.write(null)
        ApiFailure.Unauthorized(szöveg)
      }

      404 -> ApiFailure.NotFound(szöveg)
      in 500..599 -> ApiFailure.ServerError(válasz.status.value, szöveg)
      else -> ApiFailure.Rejected(hibakód, szöveg)
    }
  }

    /** Fetches one page of the player ranking. */
    suspend fun playerRanking(offset: Int, limit: Int): PlayerRankingResponse =
        get("/local/api/v1/ranking", { parameter("mode", "player"); paging(offset, limit) })

    // A GET in two stages: sendRaw produces the raw response, and parse turns it into T or throws
    // an ApiFailure.
    private suspend inline fun <reified T> get(
        path: String,
        noinline query: (HttpRequestBuilder.() -> Unit)?,
    ): T {
        // Transport errors are already classified inside sendRaw, so only status and body handling
        // remain.
        val response = sendRaw(HttpMethod.Get, path, query)
        // parse is inline and reified, so T reaches body<T>() intact.
        return parse(response)
    }

    // Builds and executes an authorised request; transport errors are mapped to ApiFailure.
    private suspend inline fun sendRaw(
        method: HttpMethod,
        path: String,
        noinline query: (HttpRequestBuilder.() -> Unit)?,
    ): HttpResponse {
        // Read once, before the request is built.
        val token = tokens.read()
        return try {
            http.request(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
                // query is optional; null sends no extra parameters.
                query?.invoke(this)
            }
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
    }

    // The status decides the path: a 2xx returns T, and everything else throws.
    private suspend inline fun <reified T> parse(response: HttpResponse): T {
        if (response.status.isSuccess()) {
            // A 2xx body that does not decode as T becomes Malformed.
            return runCatching { response.body<T>() }.getOrElse { throw ApiFailure.Malformed("", it) }
        }
        // Non-2xx → typed failure, mapped from the best-effort {error,message}.
        val parsed = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = parsed?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val error = parsed?.error.orEmpty()
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and the rest are Rejected
        // with the error code.
        when (response.status.value) {
            401 -> {
                // Token rejected → clear it.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(error, message)
        }
    }

    // The tribe ranking call: it fetches the ranking with the stored token, maps failed responses
    // to ApiFailure values, and clears the token when the server answers 401.
    suspend fun tribeRanking(offset: Int, limit: Int): TribeRankingResponse =
        get("/local/api/v1/ranking") {
            // mode selects the ranking kind on the shared ranking path; paging then adds offset
            // and limit only when they are positive.
            parameter("mode", "tribe")
            // offset 0 with limit 50 sends only limit=50.
            paging(offset, limit)
        }

    /** A világ ranglistája (uralom mód). */
    suspend fun worldRanking(): WorldRankingResponse =
        request("/local/api/v1/ranking") { parameter("mode", "dominance") }

    /** Alap kérés a tárolt tokennel; a sikertelen válaszokat ApiFailure-ré alakítja. */
    private suspend inline fun <reified T> request(
        path: String,
        method: HttpMethod = HttpMethod.Get,
        noinline configure: (HttpRequestBuilder.() -> Unit)? = null,
    ): T {
        // Read once, before the request is prepared.
        val token = tokens.read()
        val response = try {
            // URL and method are set inside prepareRequest's builder. configure, when given, runs
            // last and can add query parameters.
            http.prepareRequest {
                url("$root$path")
                this.method = method
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
                configure?.invoke(this)
            }.execute()
        } catch (failure: ApiFailure) {
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        // A 2xx body decodes as T or becomes Malformed.
        if (response.status.isSuccess()) {
            return try {
                response.body<T>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
        }
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val code = body?.error.orEmpty()
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and anything else is
        // Rejected.
        when (response.status.value) {
            // Lejárt token: töröljük a tárolóból.
            401 -> {
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }

            404 -> {
                throw ApiFailure.NotFound(message)
            }

            in 500..599 -> {
                throw ApiFailure.ServerError(response.status.value, message)
            }

            else -> {
                throw ApiFailure.Rejected(code, message)
            }
        }
    }

    // mode=awards on the shared ranking path, sent through the generic send helper.
    suspend fun awardsRanking(offset: Int, limit: Int): AwardsRankingResponse = send(HttpMethod.Get, "/local/api/v1/ranking") {
        parameter("mode", "awards")
        // paging omits zero or negative values.
        paging(offset, limit)
    }

    /**
     * Fetch the martyr ranking.
     */
    suspend fun martyrRanking(): MartyrRankingResponse =
        request(HttpMethod.Get, "/local/api/v1/ranking") {
            // Only mode=martyrs is sent; no paging parameters are added.
            parameter("mode", "martyrs")
        }

    /**
     * Issue a request and decode a successful body as [T].
     *
     * Translates transport/HTTP failures into [ApiFailure]. A 401 wipes the stored token.
     */
    private suspend inline fun <reified T> request(
        method: HttpMethod,
        path: String,
        builder: HttpRequestBuilder.() -> Unit = {},
    ): T {
        // The token is read once, before the request is built.
        val carriedToken = tokens.read()

        val response: HttpResponse =
            try {
                http.request {
                    url("$root$path")
                    this.method = method
                    accept(ContentType.Application.Json)
                    // The user's language travels with every request.
                    header(HttpHeaders.AcceptLanguage, nyelv())
                    if (!carriedToken.isNullOrEmpty()) {
                        bearerAuth(carriedToken)
                    }
                    // builder runs last, so it can add query parameters or a request body, as
                    // selectWorld does with its form.
                    builder()
                }
            } catch (failure: ApiFailure) {
                // Already an ApiFailure - keep it.
                throw failure
            } catch (cause: Throwable) {
                throw cause.asFailure()
            }

        // Clock sync below happens only when decoding succeeded and the type is
        // MartyrRankingResponse.
        if (response.status.isSuccess()) {
            val parsed = try {
                response.body<T>()
            } catch (cause: Throwable) {
                throw ApiFailure.Malformed("", cause)
            }
            // Measured only on a successful, parsed reply.
            (parsed as? MartyrRankingResponse)?.let { clock.observe(it.serverTime) }
            return parsed
        }

        // A body that cannot be decoded must not escape as a raw Ktor exception.
        val envelope = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // The server's own sentence is surfaced as-is when present.
        val message = envelope?.message?.takeIf { it.isNotBlank() }.orEmpty()

        // In the else branch the error code is taken straight from the envelope, or "" when there
        // is none.
        throw when (response.status.value) {
            401 -> {
                // A stale session must not stay armed.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(envelope?.error.orEmpty(), message)
        }
    }

    /// Kill-ranglista `kill_player` módban, lapozva.
    suspend fun killRanking(offset: Int, limit: Int): KillRankingResponse {
        // The token is read here and handed to the call helper, which never reads the store
        // itself.
        return call("/local/api/v1/ranking", token = tokens.read()) {
            // mode=kill_player on the shared ranking path; paging adds offset and limit only when
            // they are positive.
            parameter("mode", "kill_player")
            paging(offset, limit)
        }
    }

    private suspend inline fun <reified T : Any> call(
        path: String,
        token: String? = null,
        crossinline extra: HttpRequestBuilder.() -> Unit = {},
    ): T {
        // send, the overload returning HttpResponse, performs the request with the given token;
        // status handling follows here.
        val response = send(path, HttpMethod.Get, token, extra)
        // Non-2xx statuses are handled before any attempt to decode T.
        if (!response.status.isSuccess()) {
            val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
            val message = body?.message?.takeUnless { it.isBlank() } ?: ""
            val error = body?.error ?: ""
            // A 401 still clears the store, even though the token came in as an argument.
            throw when (response.status.value) {
                401 -> {
                    // A tárolt token törlése.
                    tokens.write(null)
                    ApiFailure.Unauthorized(message)
                }
                404 -> ApiFailure.NotFound(message)
                in 500 until 600 -> ApiFailure.ServerError(response.status.value, message)
                else -> ApiFailure.Rejected(error, message)
            }
        }
        // A successful body decodes as T or becomes Malformed.
        return try { response.body<T>() } catch (cause: Throwable) {
            throw ApiFailure.Malformed("", cause)
        }
    }

    private suspend inline fun send(
        path: String,
        method: HttpMethod,
        token: String?,
        crossinline extra: HttpRequestBuilder.() -> Unit,
    ): HttpResponse = try {
        // A null or empty token means no Authorization header. extra runs last and is crossinline
        // because it is called inside the builder lambda.
        http.prepareRequest {
            url("$root$path")
            this.method = method
            accept(ContentType.Application.Json)
            header(HttpHeaders.AcceptLanguage, nyelv())
            if (!token.isNullOrEmpty()) bearerAuth(token)
            extra()
        }.execute()
    } catch (failure: ApiFailure) {
        // An ApiFailure passes through; anything else is classified by asFailure.
        throw failure
    } catch (cause: Throwable) {
        throw cause.asFailure()
    }

    /** Háborús ranglista (`mode=wars`). */
    suspend fun warsRanking(offset: Int, limit: Int): WarsRankingResponse =
        kerdez(HttpMethod.Get, "/local/api/v1/ranking") {
            // mode=wars on the shared ranking path.
            parameter("mode", "wars")
            // pagingAlways sends both values as given, even 0, unlike paging: offset 0 with limit
            // 0 sends offset=0&limit=0.
            pagingAlways(offset, limit)
        }

    // --- belső: egységes hívó ---

    /** REST hívás. 2xx → `T`; 401 → munkamenet lejárt (token törlés); 404/5xx/egyéb → ApiFailure. */
    private suspend inline fun <reified T> kerdez(
        metodus: HttpMethod,
        utvonal: String,
        tokennel: Boolean = true,
        noinline kerdes: (HttpRequestBuilder.() -> Unit)? = null,
    ): T {
        // With tokennel false the store is not read at all, so no Bearer header is sent.
        val token = if (tokennel) tokens.read() else null
        // Only transport failures are mapped through asFailure; status handling happens below.
        val valasz = try {
            http.request(root + utvonal) {
                method = metodus
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
                // kerdes is optional; null adds nothing beyond the common headers.
                kerdes?.invoke(this)
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (throwable: Throwable) {
            throw throwable.asFailure()
        }
        // The if/else is returned as one expression; the error branch always throws.
        return if (valasz.status.isSuccess()) {
            try {
                valasz.body<T>()
            } catch (throwable: Throwable) {
                // A 2xx whose body cannot be decoded into T is reported as Malformed.
                throw ApiFailure.Malformed("", throwable)
            }
        } else {
            // The error body is optional; an unreadable one leaves the message empty.
            val hiba = runCatching { valasz.body<ApiErrorBody>() }.getOrNull()
            val uzenet = hiba?.message?.takeIf { it.isNotBlank() } ?: ""
            when (valasz.status.value) {
                401 -> {
                    tokens.write(null)
                    throw ApiFailure.Unauthorized(uzenet)
                }
                // 404 is NotFound; the else branch splits 500–599 into ServerError and everything
                // else into Rejected.
                404 -> throw ApiFailure.NotFound(uzenet)
                else -> if (valasz.status.value in 500..599) {
                    throw ApiFailure.ServerError(valasz.status.value, uzenet)
                } else {
                    // The code comes straight from the error body; without one it is "".
                    throw ApiFailure.Rejected(hiba?.error ?: "", uzenet)
                }
            }
        }
    }

    /** Offszetes lapozás. */
    private fun HttpRequestBuilder.pagingAlways(offset: Int, limit: Int) {
        // Both parameters are always added, including zero or negative values, unlike paging.
        parameter("offset", offset)
        parameter("limit", limit)
    }

    /**
     * `GET /local/api/v1/quests`. Sends the stored token when there is one.
     * Throws [ApiFailure.Unauthorized] on 401 and clears the stored token.
     */
    suspend fun quests(): QuestsResponse {
        // Read once, before the builder is filled.
        val token = tokens.read()
        val response = try {
            // The request is assembled in a standalone builder and then executed through
            // HttpStatement.
            val builder = HttpRequestBuilder().apply {
                url(root + "/local/api/v1/quests")
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
            }
            HttpStatement(builder, http).execute()
        } catch (failure: ApiFailure) {
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        // A successful body decodes as QuestsResponse or becomes Malformed.
        if (response.status.isSuccess()) {
            return try {
                response.body<QuestsResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
        }

        // The error body is optional; an unreadable one is treated as absent.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeUnless { it.isBlank() }.orEmpty()
        val errorCode = body?.error.orEmpty()
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and the rest are
        // Rejected.
        when (response.status.value) {
            401 -> {
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(errorCode, message)
        }
    }

    /** Loads the village view. A 401 answer clears the stored token. */
    suspend fun villageView(): VillageViewResponse {
        // Read once, before the request is built.
        val token = tokens.read()
        val response: HttpResponse = try {
            http.request(root + "/local/api/v1/village/view") {
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        // The return sits inside the try, so a decode failure becomes Malformed.
        if (response.status.isSuccess()) {
            try {
                return response.body<VillageViewResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
        }
        // The error body is optional; an unreadable one is treated as missing.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeIf { !it.isBlank() } ?: ""
        val code = body?.error ?: ""
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and anything else is
        // Rejected with the error code.
        when (response.status.value) {
            401 -> {
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(code, message)
        }
    }

    /** Village info for the given village id. */
    suspend fun villageInfo(id: Long): VillageInfoResponse = send(HttpMethod.Get, "/local/api/v1/village/info") {
        // The village id is sent as a query parameter through the generic send helper.
        parameter("id", id)
    }

    /** `GET /local/api/v1/worlds`. */
    suspend fun worlds(): WorldsResponse = request(HttpMethod.Get, "/local/api/v1/worlds")

    /** Mini‑térkép: az (x, y) körüli, `radius` sugarú körzet. */
    suspend fun miniMap(x: Int, y: Int, radius: Int): MiniMapResponse {
        // Read once, before the request is built.
        val token = tokens.read()
        val response = try {
            // A Bearer‑fejlécet CSAK szükség esetén illesztjük – token nélkül NEM adjuk hozzá.
            http.request {
                url("${root}/local/api/v1/map/mini")
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                // takeUnless on an empty string makes the same test as isNullOrEmpty elsewhere: a
                // null or empty token adds no header.
                token?.takeUnless { it.isEmpty() }?.let { bearerAuth(it) }
                // x, y and r are always sent; unlike map(), no rx or ry is ever added.
                parameter("x", x); parameter("y", y); parameter("r", radius)
            }
        } catch (e: ApiFailure) { throw e } catch (t: Throwable) { throw t.asFailure() }

        // A successful body decodes as MiniMapResponse or becomes Malformed.
        if (response.status.isSuccess()) {
            return try { response.body<MiniMapResponse>() } catch (t: Throwable) {
                throw ApiFailure.Malformed("", t)
            }
        }
        // A hibatest‑szerződés: {"error","message"} — a `message` az érdemi szöveg.
        val err = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = err?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = err?.error.orEmpty()
        // Only 401 and 404 throw inside the when; every other status reaches the checks below.
        when (response.status.value) {
            401 -> { tokens.write(null); throw ApiFailure.Unauthorized(message) } // lejárt + törlés
            404 -> throw ApiFailure.NotFound(message)
        }
        // 500–599 is ServerError; anything else left over is Rejected with the error code.
        if (response.status.value in 500..599) throw ApiFailure.ServerError(response.status.value, message)
        throw ApiFailure.Rejected(code, message)
    }

    /** Él-e a szolgáltatás. */
    suspend fun health(): Boolean = get<HealthResponse>(PATH_HEALTH).healthy

    /** Az aktuális akciók. */
    suspend fun promos(): PromosResponse =
        get<PromosResponse>(PATH_PROMOS).also { clock.observe(it.serverTime) }

    private suspend inline fun <reified T : Any> get(path: String): T {
        // token() is a thin wrapper over tokens.read(), read once per request.
        val token = token()
        val response = try {
            // A GET on the full URL, with no query parameters.
            http.get(root + path) {
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (thrown: Throwable) {
            throw thrown.asFailure()
        }

        // A 2xx body decodes as T or becomes Malformed.
        if (response.status.isSuccess()) {
            val body = try {
                response.body<T>()
            } catch (thrown: Throwable) {
                throw ApiFailure.Malformed("", thrown)
            }
            return body
        }

        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = body?.error.orEmpty()

        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and anything else is
        // Rejected.
        throw when (response.status.value) {
            401 -> {
                tokens.write(null) // a token érvénytelen, töröljük
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }

    // Shortcut for reading the token store; used by the get helper above.
    private suspend fun token(): String? = tokens.read()

    // Relative paths kept as constants; each one is appended to root when used.
    private companion object {
        const val PATH_HEALTH = "/local/api/v1/health"
        const val PATH_PROMOS = "/local/api/v1/promos"
        // Used by flags().
        const val FLAGS_PATH = "/local/api/v1/flags"
    }

    /** A [health] válasza. */
    @Serializable private data class HealthResponse(val healthy: Boolean = false)

    /** Selects the world with the given id: POST /local/api/v1/worlds. */
    suspend fun selectWorld(id: String) {
        /**
         * Posts the id as the form field world to the same path worlds() reads with GET. The
         * OkResponse is decoded only to validate the reply.
         */
        request<OkResponse>(HttpMethod.Post, "/local/api/v1/worlds") {
            setBody(FormDataContent(parameters { append("world", id) }))
        }
    }

    // Read the token once, then GET the respawn state.
    suspend fun respawn(): RespawnResponse {
        val token = tokens.read()
        val response = try {
            http.request(root + "/local/api/v1/respawn") {
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        // A successful body decodes as RespawnResponse or becomes Malformed.
        if (response.status.isSuccess()) {
            return try {
                response.body<RespawnResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
        }
        // A hibatörzs olvasása nem kötelező: ha nem értelmezhető, üres üzenettel megyünk tovább.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val code = body?.error ?: ""
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and anything else is
        // Rejected.
        throw when (response.status.value) {
            401 -> {
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }

    suspend fun chooseRespawn(direction: String) {
        // A POST to the path respawn() reads with GET; direction is sent exactly as given.
        action("/local/api/v1/respawn") {
            append("direction", direction)
        }
    }

    suspend fun renameVillage(name: String) {
        // The new name is sent as the form field name; success means a valid OkResponse.
        action("/local/api/v1/village/rename") {
            append("name", name)
        }
    }

    /** Read the wars state in one call. */
    suspend fun wars(): WarsResponse = fetch("/local/api/v1/wars")

    /** Declare war on a rival tribe. */
    suspend fun declareWar(tribeId: Long) = action("/local/api/v1/wars/action") {
        // The war actions share one path and are told apart by the action field. Ids are sent as
        // decimal strings.
        append("action", "declare")
        append("tribe_id", tribeId.toString())
    }

    /** Offer peace in a war you are fighting. */
    suspend fun offerPeace(warId: Long) = action("/local/api/v1/wars/action") {
        // Peace actions refer to a war, so they send war_id rather than tribe_id.
        append("action", "offer_peace")
        append("war_id", warId.toString())
    }

    /** Accept an offered peace. */
    suspend fun acceptPeace(warId: Long) = action("/local/api/v1/wars/action") {
        // Same path and war_id field as offerPeace; only the action value differs.
        append("action", "accept_peace")
        append("war_id", warId.toString())
    }

    /** @throws ApiFailure when the request fails or the server answers with an error status. */
    private suspend inline fun <reified T : Any> fetch(path: String): T {
        // Read once, before the request is built.
        val token = tokens.read()
        val reply = try {
            // A plain GET on the full URL, with no query parameters.
            http.get("$root$path") {
                accept(ContentType.Application.Json)
                // The server gets the user's language with every request.
                header(HttpHeaders.AcceptLanguage, nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (cause: Throwable) {
            throw cause.asFailure()
        }

        // The return sits inside the try, so a decode failure becomes Malformed.
        if (reply.status.isSuccess()) {
            try {
                return reply.body<T>()
            } catch (cause: Throwable) {
                throw ApiFailure.Malformed("", cause)
            }
        }

        val envelope = runCatching { reply.body<ApiErrorBody>() }.getOrNull()
        val message = envelope?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = envelope?.error.orEmpty()
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and anything else is
        // Rejected.
        when (reply.status.value) {
            401 -> {
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(reply.status.value, message)
            else -> throw ApiFailure.Rejected(code, message)
        }
    }

    /**
     * `GET /local/api/v1/inventory` — the whole inventory. A 404 throws [ApiFailure.NotFound];
     * a 401 clears the stored token and throws [ApiFailure.Unauthorized].
     */
    suspend fun inventory(): InventoryResponse {
        // Read once, before the request is built.
        val token = tokens.read()
        val response: HttpResponse = try {
            http.request(root + "/local/api/v1/inventory") {
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
            }
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            // Transport errors are converted to the API's own failure type
            throw e.asFailure()
        }
        // A successful body decodes as InventoryResponse or becomes Malformed.
        if (response.status.isSuccess()) {
            // The annotation only silences a lint rule about catching broad exceptions; it has no
            // effect at run time.
            @Suppress("TooGenericExceptionCaught")
            try {
                // The body type is inferred from the function's return type, InventoryResponse.
                return response.body()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
        }
        // The same lint suppression, here for reading the optional error body.
        @Suppress("TooGenericExceptionCaught")
        val error = try {
            response.body<ApiErrorBody>()
        } catch (ignored: Throwable) {
            null
        }
        val message = error?.message?.takeIf { it.isNotBlank() } ?: ""
        val code = error?.error.orEmpty()
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and the rest are
        // Rejected.
        when (response.status.value) {
            401 -> {
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(code, message)
        }
    }

    /** Posts a "use" action for the item [key] to the inventory endpoint. */
    suspend fun useItem(key: String): InventoryResponse {
        // The form lambda is prepared before sending and built with Parameters.build, giving
        // action=use and key=<key>.
        val form: ParametersBuilder.() -> Unit = {
            append("action", "use")
            append("key", key)
        }
        val token = tokens.read()
        val response = try {
            http.request(root + "/local/api/v1/inventory") {
                method = HttpMethod.Post
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
                // Sent as a URL-encoded form; FormDataContent sets the content type.
                setBody(FormDataContent(Parameters.build(form)))
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        // Unlike the action helper, this POST returns the updated inventory decoded from the
        // reply.
        if (response.status.isSuccess()) {
            return try {
                response.body<InventoryResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
        }
        val error = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = error?.message?.takeIf { !it.isBlank() } ?: ""
        val code = error?.error ?: ""
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and anything else is
        // Rejected.
        throw when (response.status.value) {
            401 -> {
                // The stored token is no longer accepted, so it is cleared before failing.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }

    /** Shares a report and returns the server's [ShareResponse]. */
    suspend fun shareReport(id: Long): ShareResponse {
        // The form field is named muvelet, with the value megoszt here. unshareReport uses the
        // same path with another value.
        val form: ParametersBuilder.() -> Unit = {
            append("muvelet", "megoszt")
            append("id", id.toString())
        }
        val token = tokens.read()
        val response = try {
            http.request {
                url("$root/local/api/v1/reports/share")
                method = HttpMethod.Post
                accept(ContentType.Application.Json)
                // The user's chosen UI language, so descriptions come back in it.
                header("Accept-Language", nyelv())
                // Only sent when a token is stored; never an empty Bearer header.
                if (!token.isNullOrEmpty()) bearerAuth(token)
                // The form is built at send time from the lambda above.
                setBody(FormDataContent(Parameters.build(form)))
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (cause: Throwable) {
            throw cause.asFailure()
        }

        if (response.status.isSuccess()) {
            return try {
                response.body<ShareResponse>()
            } catch (cause: Throwable) {
                throw ApiFailure.Malformed("", cause)
            }
        }

        // Whether the reply is a 401 is decided up front, so the store can be cleared before any
        // other status is considered.
        val needsSignIn = response.status.value == 401
        // The error body is optional; a missing or unreadable one leaves message and error empty.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
        val error = body?.error ?: ""

        if (needsSignIn) {
            // Clear the stored token, then report the sign-in failure.
            tokens.write(null)
            // The message may be "" when the error body was missing or blank.
            throw ApiFailure.Unauthorized(message = message)
        }

        // The statuses left over: 404 is NotFound, 500–599 is ServerError, and the rest are
        // Rejected.
        throw when (response.status.value) {
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code = error, message = message)
        }
    }

    /** Stop sharing a report for the app. */
    suspend fun unshareReport(id: Long) {
        // Same path as shareReport; the muvelet value visszavon selects withdrawal, and the reply
        // is only checked to be an OkResponse.
        action("/local/api/v1/reports/share") {
            append("muvelet", "visszavon")
            append("id", id.toString())
        }
    }

    // Read the token once, then GET the vacation state.
    suspend fun vacation(): VacationResponse {
        val token = tokens.read()
        val response = try {
            http.request(root + "/local/api/v1/vacation") {
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        // The return sits inside the try, so a decode failure becomes Malformed.
        if (response.status.isSuccess()) {
            try {
                return response.body<VacationResponse>()
            } catch (t: Throwable) {
                throw ApiFailure.Malformed("", t)
            }
        }
        // An unreadable error body leaves the message and the error code empty
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
        val error = body?.error ?: ""
        // 404 is NotFound, 500–599 is ServerError, and anything else is Rejected.
        when (response.status.value) {
            401 -> {
                // The stored token was rejected, so it is cleared
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(error, message)
        }
    }

    suspend fun setLanguage(code: String) {
        // Only informs the server. The Accept-Language header still comes from the nyelv lambda
        // given to the constructor.
        action("/local/api/v1/language") { append("nyelv", code) }
    }

    suspend fun requestVacation(days: Int) {
        // The number of days is sent as a decimal string; muvelet=ker selects the request.
        action("/local/api/v1/vacation") {
            append("muvelet", "ker")
            append("napok", days.toString())
        }
    }

    suspend fun cancelVacation() {
        // Same path as requestVacation; only muvelet=vissza is sent.
        action("/local/api/v1/vacation") { append("muvelet", "vissza") }
    }

    /** Loads the achievements list: attach the headers, run it, classify any failure. */
    suspend fun achievements(): AchievementsResponse {
        // Read once, before the request is built.
        val token = tokens.read()
        val response: HttpResponse = try {
            http.request(root + "/local/api/v1/achievements") {
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (e: ApiFailure) {
            throw e
        } catch (t: Throwable) {
            throw t.asFailure()
        }

        if (response.status.isSuccess()) {
            // A body that does not decode is reported as a malformed response.
            return try {
                response.body<AchievementsResponse>()
            } catch (t: Throwable) {
                throw ApiFailure.Malformed("", t)
            }
        }

        // A plain try/catch here; an unreadable error body becomes null.
        val error = try {
            response.body<ApiErrorBody>()
        } catch (t: Throwable) {
            null
        }
        val message = error?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val key = error?.error.orEmpty()

        // Only 401 and 404 throw inside the when; other statuses continue below.
        when (response.status.value) {
            // Forget the stored token before reporting the failure.
            401 -> {
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
        }
        // 500–599 is ServerError; anything else left over is Rejected with the error code.
        throw if (response.status.value in 500..599) {
            ApiFailure.ServerError(response.status.value, message)
        } else {
            ApiFailure.Rejected(key, message)
        }
    }

    /**
     * Requests the planner for map square ([x], [y]) with arrival time [arriveAt]. Non-2xx
     * replies become [ApiFailure]s; a `401` also clears the stored token.
     */
    suspend fun planner(x: Int, y: Int, arriveAt: Long): PlannerResponse = run {
        // The query string is written into the path by hand. All three values are numbers, so no
        // escaping is needed: x 5, y 7, at 12345 gives "?tx=5&ty=7&at=12345".
        val response = sendGet(
            path = "/local/api/v1/planner?tx=$x&ty=$y&at=$arriveAt",
        )
        if (response.status.isSuccess()) {
            // run is inline, so this return exits planner directly with the decoded body.
            return runCatching { response.body<PlannerResponse>() }
                .getOrElse { throw ApiFailure.Malformed("", it) }
        }
        val err = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = err?.message?.takeIf { it.isNotBlank() } ?: ""
        val code = err?.error.orEmpty()
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and the rest are
        // Rejected.
        when (response.status.value) {
            401 -> {
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(code, message)
        }
    }

    private suspend fun sendGet(path: String): HttpResponse {
        // Read once, before the request is built.
        val token = tokens.read()
        return try {
            // The path may already carry a query string, as planner's does, so it is appended to
            // root unchanged.
            http.get(root + path) {
                accept(ContentType.Application.Json)
                // The chosen locale, read per request.
                header(HttpHeaders.AcceptLanguage, nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (thrown: Throwable) {
            // Anything else from the transport is mapped to an ApiFailure.
            throw thrown.asFailure()
        }
    }

    // A GET through execute, which decodes the reply as SupportListResponse.
    suspend fun support(): SupportListResponse = execute(HttpMethod.Get, "/local/api/v1/support")

    private suspend inline fun <reified T : Any> execute(
        method: HttpMethod,
        path: String,
    ): T {
        // The raw response comes from send with no extra parameters; status handling happens here.
        val response = send(method, path)
        if (response.status.isSuccess()) {
            return try {
                response.body<T>()
            } catch (t: Throwable) {
                throw ApiFailure.Malformed("", t)
            }
        }
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // ifBlank turns a blank message into null, and orEmpty then gives "": "  " becomes "".
        val message = body?.message?.ifBlank { null }.orEmpty()
        val code = body?.error.orEmpty()
        // 401 and 404 throw inside the when; other statuses continue below.
        when (response.status.value) {
            401 -> {
                // An unauthorized response clears the stored token.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
        }
        // 500–599 is ServerError; whatever status is left ends as Rejected.
        if (response.status.value in 500..599) {
            throw ApiFailure.ServerError(response.status.value, message)
        }
        throw ApiFailure.Rejected(code, message)
    }

    private suspend fun send(
        method: HttpMethod,
        path: String,
    ): HttpResponse {
        // Read once, before the request is prepared.
        val token = tokens.read()
        return try {
            http.prepareRequest {
                url("$root$path")
                this.method = method
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }.execute()
        } catch (failure: ApiFailure) {
            throw failure
        } catch (t: Throwable) {
            throw t.asFailure()
        }
    }

    /* ── JSON útvonalak ─────────────────────────────────────────────────── */

    private suspend inline fun <reified T : Any> get(
        path: String,
        auth: Boolean = true,
    ): T = request(HttpMethod.Get, path, auth)

    // Builds a Parameters from the form function and delegates to the request overload that takes
    // an auth flag and a form body.
    private suspend inline fun <reified T : Any> post(
        path: String,
        form: (ParametersBuilder) -> Unit,
        auth: Boolean = true,
    ): T = request(HttpMethod.Post, path, auth, Parameters.build(form))

    // Each map entry becomes one form field, in the map's iteration order: mapOf("a" to "1", "b"
    // to "2") sends a=1&b=2.
    private suspend inline fun <reified T : Any> post(
        path: String,
        body: Map<String, String>,
        auth: Boolean = true,
    ): T = request(HttpMethod.Post, path, auth, Parameters.build {
        // Entries are appended, so no key is merged or dropped here.
        body.forEach { (key, value) -> append(key, value) }
    })

    private suspend inline fun <reified T : Any> request(
        method: HttpMethod,
        path: String,
        auth: Boolean,
        body: Parameters? = null,
    ): T {
        // auth false skips the store entirely, so no Bearer header is added.
        val token = if (auth) tokens.read() else null
        val response = try {
            http.request(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
                // A non-null body is sent as a URL-encoded form; null sends no body.
                if (body != null) setBody(FormDataContent(body))
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (th: Throwable) {
            throw th.asFailure()
        }
        // asResult decodes T or throws the mapped ApiFailure.
        return response.asResult()
    }

    /** Válasz → típus, vagy a szerver üzenetéből képzett hibaosztály. */
    private suspend inline fun <reified T : Any> HttpResponse.asResult(): T {
        // Runs on the response itself, so status and body refer to this reply.
        if (status.isSuccess()) {
            return try {
                body<T>()
            } catch (th: Throwable) {
                throw ApiFailure.Malformed("", th)
            }
        }
        // An unreadable or missing error body leaves the code and the message empty.
        val fail = runCatching { body<ApiErrorBody>() }.getOrNull()
        val code = fail?.error.orEmpty()
        val message = fail?.message?.takeIf { it.isNotBlank() }.orEmpty()
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and anything else is
        // Rejected.
        throw when (status.value) {
            401 -> {
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }

    /* ── support ────────────────────────────────────────────────────────── */

    suspend fun supportTicket(id: Long): SupportTicketResponse =
        get("/local/api/v1/support?id=$id")

    suspend fun supportOpen(kind: String, subject: String, body: String) {
        // The support actions share one path; muvelet selects opening, replying or closing.
        action("/local/api/v1/support/action") {
            append("muvelet", "nyit")
            append("kind", kind)
            append("subject", subject)
            append("body", body)
        }
    }

    // The ticket id is sent as a decimal string together with the reply body.
    suspend fun supportReply(id: Long, body: String) {
        action("/local/api/v1/support/action") {
            append("muvelet", "valasz")
            append("id", id.toString())
            append("body", body)
        }
    }

    // Only muvelet and the ticket id are sent.
    suspend fun supportClose(id: Long) {
        action("/local/api/v1/support/action") {
            append("muvelet", "lezar")
            append("id", id.toString())
        }
    }

    /** Meghívó lekérése; ha van tárolt token, Bearer-rel küldi. */
    suspend fun invite(): InviteResponse {
        // Read once, before the request is built.
        val token = tokens.read()
        // run only scopes the try block whose value becomes the response.
        val response: HttpResponse = run {
            try {
                http.get("$root/local/api/v1/meghivo") {
                    accept(ContentType.Application.Json)
                    header(HttpHeaders.AcceptLanguage, nyelv())
                    if (!token.isNullOrEmpty()) {
                        bearerAuth(token)
                    }
                }
            } catch (e: ApiFailure) {
                throw e
            } catch (e: Throwable) {
                throw e.asFailure()
            }
        }

        if (response.status.isSuccess()) {
            return try {
                response.body<InviteResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
        }

        val errBody: ApiErrorBody? = try {
            response.body<ApiErrorBody>()
        } catch (e: Throwable) {
            null
        }
        // A blank message becomes null and then "", like takeIf elsewhere.
        val message: String = errBody?.message?.ifBlank { null } ?: ""
        val code: String = errBody?.error ?: ""

        // Every branch throws, so this return never yields a value.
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

    // ---- reporting abuse ------------------------------------------------------

    /** Loads the abuse-report form. */
    suspend fun abuseForm(): AbuseFormResponse = ask(HttpMethod.Get, "/local/api/v1/bejelentes")

    /** Sends an abuse report; [ref] is only sent when it is positive. */
    suspend fun reportAbuse(target: String, kind: String, reason: String, ref: Long = 0) {
        // target, kind and reason are always sent.
        action("/local/api/v1/bejelentes") {
            append("target", target)
            append("kind", kind)
            // ref only goes out when positive: the default 0 is omitted, while ref = 15 sends
            // ref=15.
            if (ref > 0) append("ref", ref.toString())
            append("reason", reason)
        }
    }

    // ---- the plumbing ---------------------------------------------------------

    /** One request. [path] is appended to [root] as it is. */
    private suspend inline fun <reified T> ask(
        method: HttpMethod,
        path: String,
    ): T = exchange(method, path) { body() }

    // The shared step behind ask: sends the request, runs read on a 2xx reply, and leaves non-2xx
    // handling to failure. T is not reified; decoding is up to read.
    private suspend inline fun <T> exchange(
        method: HttpMethod,
        path: String,
        read: HttpResponse.() -> T,
    ): T {
        // The token is read once per request.
        val token = tokens.read()

        // Sent with no parameters or body; only the method and path vary.
        val response = try {
            http.request(root + path) {
                this.method = method
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (cause: Throwable) {
            // Any other failure while sending is turned into an ApiFailure.
            throw cause.asFailure()
        }

        if (response.status.isSuccess()) {
            return try {
                // read runs with the response as receiver, and any exception it throws becomes
                // Malformed.
                response.read()
            } catch (cause: Throwable) {
                // A success response whose body cannot be read is reported as malformed.
                throw ApiFailure.Malformed("", cause)
            }
        }
        // failure builds the ApiFailure, clearing the store on a 401, and the result is thrown
        // here.
        throw failure(response)
    }

    /** Turns a refusal into what the screen should do about it. */
    private suspend fun failure(response: HttpResponse): ApiFailure {
        // Returns the failure instead of throwing it, so exchange decides where it surfaces.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = body?.error.orEmpty()
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and anything else is
        // Rejected.
        return when (response.status.value) {
            401 -> {
                // The stored token was rejected, so it is cleared.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }

    // Read the token once, then POST the password and direction as a form.
    suspend fun restart(password: String, direction: String): RestartResponse {
        val token = tokens.read()
        val response = try {
            http.request {
                url(root + "/local/api/v1/restart")
                method = HttpMethod.Post
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
                // Both fields go as a URL-encoded form body.
                setBody(
                    FormDataContent(parameters {
                        append("password", password)
                        append("direction", direction)
                    })
                )
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        // The return sits inside the try, so a decode failure becomes Malformed.
        if (response.status.isSuccess()) {
            try {
                return response.body<RestartResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
        }

        // The error body is optional; an unreadable one is treated as absent.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val error = body?.error ?: ""
        val status = response.status.value
        // A 401 is handled on its own, clearing the store before the other statuses are mapped.
        if (status == 401) {
            // The stored token is no longer accepted, so it is dropped.
            tokens.write(null)
            throw ApiFailure.Unauthorized(message)
        }
        // 404 is NotFound, 500–599 is ServerError, and the rest are Rejected.
        throw when (status) {
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(error, message)
        }
    }

    /** `GET /local/api/v1/restart`: szabad-e most újrakezdeni, és ha nem, miért. */
    suspend fun restartStatus(): RestartStatusResponse = call(HttpMethod.Get, "/local/api/v1/restart")

    // The password is the only form field.
    suspend fun deleteAccount(password: String) {
        // If the action throws, the line below is not reached, although a 401 has already cleared
        // the store inside action.
        action("/local/api/v1/account/delete") { append("password", password) }
        // Reached only after a 2xx with a valid OkResponse, so the local session ends once the
        // server has accepted the deletion.
        tokens.write(null)
    }

    /** Fetch image bytes by path or full URL. Throws ApiFailure on failure, including a 304 response. */
    suspend fun imageBytes(path: String): ByteArray =
        when (val valasz = imageConditional(path, etag = null)) {
            is KepValasz.Uj -> valasz.bajtok
            // With no etag a 304 is still reported here as NotFound, with an IllegalStateException
            // cause naming the path and status, since a caller of this method has no cached copy
            // to use.
            KepValasz.NemValtozott -> throw ApiFailure.NotFound("", IllegalStateException("image $path -> 304"))
        }

    /**
     * Fetch an image, honouring an optional ETag.
     * Sends If-None-Match when [etag] is given; a 304 response returns
     * NemValtozott (the caller's cached bytes are still valid).
     */
    suspend fun imageConditional(path: String, etag: String?): KepValasz {
        // Paths starting with "http" (https included) are used as given; others are appended to
        // root, so "/img/a.png" becomes root + "/img/a.png".
        val full = if (path.startsWith("http")) path else "$root$path"
        val response: HttpResponse = try {
            // Image requests send neither a Bearer token nor Accept-Language, only an image Accept
            // header.
            http.prepareGet(full) {
                accept(ContentType.Image.Any)
                // A null or blank etag sends no If-None-Match, so the server returns the full
                // image.
                if (!etag.isNullOrBlank()) header("If-None-Match", etag)
            }.execute()
        } catch (t: Throwable) {
            throw t.asFailure()
        }

        // 304 is checked first because it is not a 2xx and would otherwise be reported as
        // NotFound.
        if (response.status == HttpStatusCode.NotModified) return KepValasz.NemValtozott
        if (!response.status.isSuccess()) {
            // Every other non-2xx status, 5xx included, becomes NotFound here, so retryable is
            // false for it.
            throw ApiFailure.NotFound("", IllegalStateException("image $path -> ${response.status.value}"))
        }
        // The body is read as raw bytes; a read failure is not wrapped as Malformed here.
        val bytes: ByteArray = response.body()
        // The ETag header is null when the server sent none, which the caller passes back as a
        // null etag.
        return KepValasz.Uj(bajtok = bytes, etag = response.headers[HttpHeaders.ETag])
    }

    // Sends an authorized GET to the local flags endpoint and returns the decoded
    // reply, or maps the failure to an ApiFailure.
    suspend fun flags(): FlagsResponse = request(HttpMethod.Get, FLAGS_PATH)

    /**
     * Fetches the academy data with the stored token and records the server time.
     * Throws the matching [ApiFailure] for any non-2xx response and
     * maps thrown transport exceptions through [asFailure].
     */
    suspend fun academy(): AcademyResponse {
        // Read once, before the request is prepared.
        val token = tokens.read()

        val response: HttpResponse = try {
            http.prepareRequest {
                url(root + "/local/api/v1/academy")
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // The same test as isNullOrEmpty, written out.
                if (token != null && token.isNotEmpty()) {
                    bearerAuth(token)
                }
            }.execute()
        } catch (failure: ApiFailure) {
            throw failure
        } catch (thrown: Throwable) {
            throw thrown.asFailure()
        }

        if (response.status.isSuccess()) {
            val decoded = try {
                response.body<AcademyResponse>()
            } catch (parse: Throwable) {
                throw ApiFailure.Malformed("", parse)
            }
            // serverTime from the academy reply updates the clock offset; a value of 0 or less is
            // ignored.
            clock.observe(decoded.serverTime)
            return decoded
        }

        val error = runCatching { response.body<ApiErrorBody>() }.getOrNull()

        val message = error?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = error?.error.orEmpty()

        // The status value is compared against Ktor's named constants, 401 and 404.
        val statusCode = response.status.value
        // A 401 clears the stored token before failing.
        if (statusCode == HttpStatusCode.Unauthorized.value) {
            // Cleared before the throw, so the caller's handler sees an empty store.
            tokens.write(null)
            throw ApiFailure.Unauthorized(message)
        }

        // 404 is NotFound, 500–599 is ServerError, and anything else is Rejected.
        throw when {
            statusCode == HttpStatusCode.NotFound.value -> ApiFailure.NotFound(message)
            statusCode in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }

    /**
     * Lekéri a prémium-állapotot. Sikeres válasznál a szerveridőt átadja az órának;
     * 401 esetén törli a tárolt tokent.
     */
    suspend fun premium(): PremiumResponse {
        // Read once, before the request is built.
        val token = tokens.read()
        val response = try {
            http.request(root + "/local/api/v1/premium") {
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        if (response.status.isSuccess()) {
            val result = try {
                response.body<PremiumResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
            // serverTime from the premium reply updates the clock; a value of 0 or less is
            // ignored.
            clock.observe(result.serverTime)
            return result
        }

        // A hiba-boríték olvasása nem kötelező; ha nem olvasható, üres üzenettel megy tovább.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val code = body?.error ?: ""
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and the rest are
        // Rejected.
        when (response.status.value) {
            401 -> {
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(code, message)
        }
    }

    // Bundles the JSON Accept header, Accept-Language from nyelv and the optional Bearer header;
    // market() is the only caller.
    private fun HttpRequestBuilder.hitelesito(token: String?) {
        accept(ContentType.Application.Json)
        // A kérés pillanatában kiolvasott aktuális nyelv – lásd a `nyelv` dokumentációját.
        header(HttpHeaders.AcceptLanguage, nyelv())
        if (!token.isNullOrEmpty()) bearerAuth(token)
    }

    /**
     * A helyi szerver piaci adatai (`/local/api/v1/market`).
     *
     * `serverTime` frissíti a [ServerClock]-ot.
     */
    suspend fun market(): MarketResponse {
        // Read once, before the request is built.
        val token = tokens.read()
        val response = try {
            http.request(root + "/local/api/v1/market") {
                method = HttpMethod.Get
                // Adds the three common headers through hitelesito instead of writing them inline.
                hitelesito(token)
            }
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        // The if/else is returned as one expression; the error branch always throws.
        return if (response.status.isSuccess()) {
            val body = try {
                response.body<MarketResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
            // serverTime from the market reply updates the clock; a value of 0 or less is ignored.
            clock.observe(body.serverTime)
            body
        } else {
            // Hiba-tartományosítás a hibatörzs alapján: 401 (és a token törlése), 404, 5xx,
            // különben a szerver üzenetével Rejected.
            val errorBody = runCatching { response.body<ApiErrorBody>() }.getOrNull()
            val message = errorBody?.message?.takeIf { it.isNotBlank() } ?: ""
            val error = errorBody?.error ?: ""
            // 500 until 600 covers the same statuses as 500..599.
            when (response.status.value) {
                401 -> {
                    tokens.write(null)
                    throw ApiFailure.Unauthorized(message)
                }
                404 -> throw ApiFailure.NotFound(message)
                in 500 until 600 -> throw ApiFailure.ServerError(response.status.value, message)
                else -> throw ApiFailure.Rejected(error, message)
            }
        }
    }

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
  // Read once, before the request is built.
  val token = tokens.read()

  val response: HttpResponse =
   try {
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
    throw failure
   } catch (error: Throwable) {
    // Transport errors: DNS failure, connection refused, a dropped socket.
    throw error.asFailure()
   }

  if (response.status.isSuccess()) {
   // decode handles both Malformed and the clock update for the types it knows.
   return decode<T>(response)
  }

  // An error body that cannot be read counts as no body.
  val body: ApiErrorBody? =
   try {
    // An unreadable error body becomes null, so the code and message fall back to "".
    response.body<ApiErrorBody>()
   } catch (ignored: Throwable) {
    null
   }
  val message = body?.message?.ifBlank { null } ?: ""
  val code = body?.error.orEmpty()

  // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and anything else is Rejected.
  when (response.status.value) {
   // The stored token is no longer accepted, so it is dropped.
   401 -> {
    tokens.write(null)
    throw ApiFailure.Unauthorized(message)
   }

   404 -> throw ApiFailure.NotFound(message)
   in 500..599 -> throw ApiFailure.ServerError(response.status.value, message)
   else -> throw ApiFailure.Rejected(code, message)
  }
 }

 private suspend inline fun <reified T> decode(response: HttpResponse): T {
  val body =
   try {
    // The body is decoded once; any failure becomes Malformed before the clock is touched.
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
  // Only a DailyResponse yields a time here; other types leave the ServerClock unchanged, and
  // observe itself skips values of 0 or less.
  if (time != null) {
   clock.observe(time)
  }

  return body
 }

    /**
     * A törzslista. [id] = 0 esetén az `id` paraméter kimarad a kérésből.
     * Hibakódok: 401 → [ApiFailure.Unauthorized] (a token itt törlődik); 404 → [ApiFailure.NotFound];
     * 5xx → [ApiFailure.ServerError]; minden más → [ApiFailure.Rejected].
     * Olvashatatlan válasz-törzs esetén [ApiFailure.Malformed].
     */
    suspend fun tribe(id: Long): TribeResponse {
        // Read once, before the builder is filled.
        val token = tokens.read()
        val response = try {
            val builder = HttpRequestBuilder().apply {
                url(root + "/local/api/v1/tribe")
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
                // An id of 0 omits the parameter, while any other value, negative included, is
                // sent.
                if (id != 0L) parameter("id", id)
            }
            HttpStatement(builder, http).execute()
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (response.status.isSuccess()) {
            return runCatching { response.body<TribeResponse>() }
                .getOrElse { throw ApiFailure.Malformed("", it) }
        }
        val err = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = err?.message?.takeIf(String::isNotBlank).orEmpty()
        val code = err?.error.orEmpty()
        val status = response.status.value
        // The store is cleared before the when, so the 401 branch below only has to build the
        // failure.
        if (status == 401) tokens.write(null)
        // The statuses are distinct, so the order of the branches does not change which failure is
        // thrown.
        throw when {
            status == 404 -> ApiFailure.NotFound(message)
            status == 401 -> ApiFailure.Unauthorized(message)
            status in 500..599 -> ApiFailure.ServerError(status, message)
            else -> ApiFailure.Rejected(code, message)
        }
    }

    /** POST /local/api/v1/profile. */
    suspend fun saveProfile(text: String, place: String) {
        // The token is read before the request; only the request itself maps errors to ApiFailure.
        val token = tokens.read()
        // The profile text and place are posted as a form.
        val r = try {
            http.request(root + "/local/api/v1/profile") {
                method = HttpMethod.Post
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
                // Both fields are always sent, even when empty.
                setBody(FormDataContent(parameters {
                    append("text", text); append("place", place)
                }))
            }
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (r.status.isSuccess()) {
            // The OkResponse is decoded only to check the reply's shape.
            runCatching { r.body<OkResponse>() }.getOrElse { throw ApiFailure.Malformed("", it) }
            return
        }
        val err = runCatching { r.body<ApiErrorBody>() }.getOrNull()
        val msg = err?.message?.takeIf { it.isNotBlank() }.orEmpty()
        val code = err?.error.orEmpty()
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and the rest are
        // Rejected.
        when (r.status.value) {
            401 -> { tokens.write(null); throw ApiFailure.Unauthorized(msg) }
            404 -> throw ApiFailure.NotFound(msg)
            in 500..599 -> throw ApiFailure.ServerError(r.status.value, msg)
            else -> throw ApiFailure.Rejected(code, msg)
        }
    }

    // ---- Tribes ----

    suspend fun createTribe(name: String, tag: String) = tribeAction("create") {
        // tribeAction posts action=create together with name and tag to the tribe action path.
        append("name", name); append("tag", tag)
    }

    // The empty extra block means only action=leave is sent.
    suspend fun leaveTribe() = tribeAction("leave") {}

    // The profile text is sent as the form field profile.
    suspend fun setTribeProfile(profile: String) = tribeAction("profile") { append("profile", profile) }

    // The invited player is identified by username, not by id.
    suspend fun inviteToTribe(username: String) = tribeAction("invite") { append("username", username) }

    /** A megadott bejövő frakció-meghívó elfogadása. */
    suspend fun acceptTribeInvite(tribeId: Long) =
        tribeAction("accept_invite") { append("tribe_id", tribeId.toString()) }

    /** Közeli frakciók listája. */
    suspend fun nearbyTribes(): NearbyTribesResponse {
        // Read once, before the builder is filled.
        val token = tokens.read()
        val response: HttpResponse = try {
            val builder = HttpRequestBuilder()
            builder.url(root + "/local/api/v1/tribe/nearby")
            builder.method = HttpMethod.Get
            builder.accept(ContentType.Application.Json)
            builder.header("Accept-Language", nyelv())
            if (!token.isNullOrEmpty()) {
                builder.bearerAuth(token)
            }
            // The standalone builder is executed through HttpStatement inside the try.
            HttpStatement(builder, http).execute()
        } catch (failure: ApiFailure) {
            throw failure
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (response.status.isSuccess()) {
            try {
                return response.body<NearbyTribesResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
        }
        // Hibás válasz: a szerver hibatörzse, ha olvasható
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val error = body?.error ?: ""
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and anything else is
        // Rejected.
        throw when (val status = response.status.value) {
            401 -> {
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(status, message)
            else -> ApiFailure.Rejected(error, message)
        }
    }

    /** Frakcióba lépés. */
    suspend fun joinTribe(tribeId: Long) = tribeAction("join") {
        // tribe_id is sent as a decimal string.
        append("tribe_id", tribeId.toString())
    }

    /** Jelentkezés frakcióba szöveges indoklással. */
    suspend fun applyToTribe(tribeId: Long, text: String) = tribeAction("apply") {
        // The application text is sent as given, even when empty.
        append("tribe_id", tribeId.toString()); append("text", text)
    }

    /** A frakcióba küldött jelentkezés visszavonása. */
    suspend fun withdrawTribeApplication(tribeId: Long) = tribeAction("withdraw_application") {
        // Identifies the application by tribe_id alone.
        append("tribe_id", tribeId.toString())
    }

    /** Felvételi jelentkezés elfogadása vagy elutasítása. */
    suspend fun decideTribeApplication(username: String, accept: Boolean) =
        tribeAction(if (accept) "accept_application" else "reject_application") {
            // The applicant is identified by username; accept picks between the two action values.
            append("username", username)
        }

    /** A frakció nyitott/zárt állapotának váltása. */
    suspend fun setTribeOpen(open: Boolean) = tribeAction("set_open") {
        // The flag is sent as "1" for open and "0" for closed.
        append("open", if (open) "1" else "0")
    }

    /** Frakció-fórum bejegyzés. */
    suspend fun postToTribeForum(title: String, body: String) = tribeAction("forum_post") {
        // title and body are always sent.
        append("title", title); append("body", body)
    }

    /** Körlevél a frakciónak. */
    suspend fun sendTribeMassMail(subject: String, body: String) = tribeAction("mass_mail") {
        // subject and body are always sent.
        append("subject", subject); append("body", body)
    }

    /** Kapcsolat beállítása a másik frakcióhoz. */
    suspend fun setTribeRelation(otherTribeId: Long, relation: String) = tribeAction("relation") {
        // The other tribe goes as other_id; relation is passed exactly as given.
        append("other_id", otherTribeId.toString()); append("relation", relation)
    }

    /** Közösségi művelet egy játékos nevével. */
    suspend fun social(what: String, playerName: String) = action("/local/api/v1/social") {
        // what becomes the action field and playerName the name field.
        append("action", what); append("name", playerName)
    }

    suspend fun build(building: String) {
        // The building key is the only form field.
        action("/local/api/v1/village/build") {
            append("building", building)
        }
    }

    suspend fun train(building: String, units: Map<String, Int>) {
        // The building is always sent, followed by one field per unit.
        action("/local/api/v1/village/train") {
            append("building", building)
            // Only units with a positive count are sent.
            for ((key, count) in units) {
                // Non-positive counts are skipped: {spear=5, axe=0} sends building plus spear=5
                // only.
                if (count > 0) {
                    append(key, count.toString())
                }
            }
        }
    }

    suspend fun research(unit: String) {
        // The unit key is the only form field.
        action("/local/api/v1/village/research") {
            append("unit", unit)
        }
    }

    suspend fun selectVillage(id: Long) {
        // The village id is sent as a decimal string.
        action("/local/api/v1/village/select") {
            append("id", id.toString())
        }
    }

    suspend fun finishFirstBuild() {
        // An empty form, so the POST carries no fields.
        action("/local/api/v1/village/finish") {
        }
    }

    suspend fun sendArmy(
        units: Map<String, Int>,
        type: String = "attack",
        targetKind: String? = null,
        targetId: Long = 0L,
        targetVillageId: Long = 0L,
        targetUser: String? = null,
        x: Int? = null,
        y: Int? = null,
        catapultTarget: String? = null,
    ) {
        // command_type is always sent, with "attack" as the default.
        action("/local/api/v1/command/send") {
            append("command_type", type)
            // A null target kind is left out.
            if (targetKind != null) {
                append("target_kind", targetKind)
            }
            // A target id of 0 means none and is omitted.
            if (targetId != 0L) {
                append("target_id", targetId.toString())
            }
            // A target village id of 0 is omitted as well.
            if (targetVillageId != 0L) {
                append("target_village_id", targetVillageId.toString())
            }
            if (targetUser != null) {
                append("target_user", targetUser)
            }
            // Coordinates are skipped only when null, so x = 0 is still sent as x=0.
            if (x != null) {
                append("x", x.toString())
            }
            if (y != null) {
                append("y", y.toString())
            }
            // The catapult target is sent only when given.
            if (catapultTarget != null) {
                append("catapult_target", catapultTarget)
            }
            // Only units with a positive count are sent.
            for ((key, count) in units) {
                // {axe=100, spy=0} sends axe=100 and drops spy.
                if (count > 0) {
                    append(key, count.toString())
                }
            }
        }
    }

    suspend fun recallCommand(id: Long, recall: Boolean = false) {
        action("/local/api/v1/command/action") {
            // recall false (the default) sends action=cancel, true sends action=recall.
            append("action", if (recall) "recall" else "cancel")
            append("id", id.toString())
        }
    }

    suspend fun sendMail(to: String, subject: String, body: String) {
        // The mail actions share one path; action selects send, read or delete.
        action("/local/api/v1/mail/action") {
            append("action", "send")
            append("to", to)
            append("subject", subject)
            append("body", body)
        }
    }

    suspend fun markMailRead(id: Long) {
        action("/local/api/v1/mail/action") {
            // Marks a single message by its id.
            append("action", "read")
            append("id", id.toString())
        }
    }

    suspend fun deleteMail(id: Long) {
        action("/local/api/v1/mail/action") {
            // Deletes a single message by its id.
            append("action", "delete")
            append("id", id.toString())
        }
    }

    suspend fun markReportRead(id: Long, read: Boolean = true) {
        action("/local/api/v1/reports/action") {
            // read true (the default) sends action=read, false sends action=unread.
            append("action", if (read) "read" else "unread")
            append("id", id.toString())
        }
    }

    suspend fun deleteReport(id: Long) {
        action("/local/api/v1/reports/action") {
            // Same path as markReportRead; only the action value differs.
            append("action", "delete")
            append("id", id.toString())
        }
    }

    /** Deletes every report in the given folder with a single form post. */
    public suspend fun deleteAllReports(folder: String): DeleteAllReportsResponse =
        callForm("/local/api/v1/reports/action") {
            // callForm decodes the reply as DeleteAllReportsResponse instead of just checking for
            // an OkResponse.
            append("action", "delete_all")
            // The folder is sent as given.
            append("folder", folder)
        }

    /** Marks one notification as read. */
    public suspend fun markNotificationRead(id: Long) {
        action("/local/api/v1/notifications/action") {
            // Marks a single notification by its id.
            append("action", "read")
            append("id", id.toString())
        }
    }

    /** Marks every notification as read. */
    public suspend fun markAllNotificationsRead() {
        action("/local/api/v1/notifications/action") {
            // No id is sent; read_all applies to every notification.
            append("action", "read_all")
        }
    }

    /** Claims the reward of a quest. */
    public suspend fun claimQuest(id: String) {
        action("/local/api/v1/quest/claim") {
            // The quest id is a string and is sent unchanged.
            append("id", id)
        }
    }

    /** A napi jutalom átvétele. */
    suspend fun claimDaily(): Unit = action("/local/api/v1/daily") {}

    /** A heti jutalom átvétele (ugyanazon a végponton, `kind=weekly`). */
    suspend fun claimWeekly(): Unit = action("/local/api/v1/daily") { append("kind", "weekly") }

    /** Pontcsomag vásárlása. */
    suspend fun buyPoints(packageId: String): Unit = action("/local/api/v1/premium") {
        // The package id is sent as the package field.
        append("action", "buy_points")
        append("package", packageId)
    }

    /** Zászló felvétele a megadott kulccsal. */
    suspend fun equipFlag(key: String): Unit = action("/local/api/v1/flags") {
        append("action", "equip")
        // The flag key is sent under the field name type.
        append("type", key)
    }

    /** A viselt zászló levétele (`action=remove`). */
    suspend fun removeFlag(): Unit = action("/local/api/v1/flags") { append("action", "remove") }

    /** Nyersanyag küldése egy másik játékosnak. */
    suspend fun sendResources(to: String, wood: Int, stone: Int, iron: Int): Unit = action("/local/api/v1/market") {
        // All three amounts are always sent, zero included.
        append("action", "send")
        append("target_user", to)
        append("wood", wood.toString())
        append("stone", stone.toString())
        append("iron", iron.toString())
    }

    /** Piaci ajánlat feladása. */
    suspend fun createOffer(giveType: String, giveAmount: Int, wantType: String, wantAmount: Int): Unit =
        action("/local/api/v1/market") {
            // Both sides of the offer are always sent, amounts as decimal strings.
            append("action", "create_offer")
            append("give_type", giveType)
            append("give_amount", giveAmount.toString())
            append("want_type", wantType)
            append("want_amount", wantAmount.toString())
        }

    /** Piaci ajánlat elfogadása. */
    suspend fun acceptOffer(id: Long): Unit = action("/local/api/v1/market") {
        // Accepts an offer by its id.
        append("action", "accept_offer")
        append("id", id.toString())
    }

    /** Saját piaci ajánlat visszavonása. */
    suspend fun cancelOffer(id: Long): Unit = action("/local/api/v1/market") {
        // Withdraws one's own offer by its id.
        append("action", "cancel_offer")
        append("id", id.toString())
    }

    /** Érmeverés az akadémián. */
    suspend fun mintCoin(): Unit = action("/local/api/v1/academy") { append("action", "mint") }

    /** Nemes toborzása az akadémián. */
    suspend fun recruitNoble(): Unit = action("/local/api/v1/academy") { append("action", "recruit") }

    /** A kozmetikai elemek lekérése. */
    suspend fun cosmetics(): CosmeticsResponse {
        // Read once, before the request is built.
        val token = tokens.read()
        val response: HttpResponse = try {
            // The builder is filled inline and executed through HttpStatement inside the try.
            HttpStatement(HttpRequestBuilder().apply {
                url(root + "/local/api/v1/cosmetics")
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }, http).execute()
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (response.status.isSuccess()) {
            try {
                return response.body<CosmeticsResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
        }
        // A hibatörzs olvasása nem kötelező: ha nem értelmezhető, üres üzenettel megyünk tovább.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
        val error = body?.error ?: ""
        // The status is bound so the ServerError branch can reuse it.
        when (val code = response.status.value) {
            401 -> {
                // Érvénytelen token: töröljük, mielőtt jelezzük a hibát.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(code, message)
            else -> throw ApiFailure.Rejected(error, message)
        }
    }

    // A GET through the call helper; quickAction's POST returns the same type.
    suspend fun quickButtons(): QuickButtonsResponse = call(HttpMethod.Get, "/local/api/v1/quick")

    /**
     * Gyorsművelet végrehajtása: az `action` és a nem üres mezők űrlap-törzsként mennek POST-tal
     * a `/local/api/v1/quick` végpontra.
     */
    suspend fun quickAction(
        action: String,
        fields: Map<String, String>,
    ): QuickButtonsResponse = callForm(
        path = "/local/api/v1/quick",
        form = {
            append("action", action)
            fields.forEach { (nev, ertek) ->
                if (ertek.isNotBlank()) append(nev, ertek)
            }
        },
    )

    /**
     * Lekérdezi a relic listát.
     *
     * @throws ApiFailure hiba esetén.
     */
    suspend fun relics(): RelicsResponse = call(HttpMethod.Get, "/local/api/v1/relics")

    /**
     * Sends one action for one relic.
     *
     * The body is form-encoded (`action` + `key`), not JSON.
     */
    suspend fun relicAction(action: String, key: String): RelicsResponse =
        callForm("/local/api/v1/relics") { append("action", action); append("key", key) }

    // A GET through getAndDecode, decoding an ExchangeResponse.
    suspend fun exchange(): ExchangeResponse = getAndDecode("/local/api/v1/exchange")

    // ----------------------------------------------------------------- transport

    // Sends a GET to root + path and decodes the reply, or maps an error reply to an ApiFailure.
    private suspend inline fun <reified T> getAndDecode(
        path: String,
    ): T {
        // Read once, before the request is built.
        val token = tokens.read()
        val response = try {
            http.get(root + path) {
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (failure: Throwable) {
            throw failure.asFailure()
        }

        // The status value is captured once and reused for the error mapping below.
        val status = response.status.value
        if (response.status.isSuccess()) {
            return try {
                response.body<T>()
            } catch (failure: Throwable) {
                throw ApiFailure.Malformed("", failure)
            }
        }

        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.ifBlank { null }.orEmpty()
        val code = body?.error.orEmpty()

        // Only 401 and 404 throw inside the when; others continue below.
        when (status) {
            401 -> {
                tokens.write(null) // a rejected token is cleared
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
        }
        // 500–599 is ServerError; anything else left over is Rejected.
        if (status in 500..599) throw ApiFailure.ServerError(status, message)
        throw ApiFailure.Rejected(code, message)
    }

    /** POST the [points] trade-in; returns the grant summary. */
    suspend fun exchangePoints(points: Int): ExchangeResponse {
        // The form is prepared before sending; 250 points sends points=250.
        val form: ParametersBuilder.() -> Unit = { append("points", points.toString()) }
        val token = tokens.read()
        // Sends the device Bearer token + language; failures other than ApiFailure are converted.
        val res = try {
            val builder = HttpRequestBuilder()
            builder.url(root + "/local/api/v1/exchange")
            builder.method = HttpMethod.Post
            builder.accept(ContentType.Application.Json)
            builder.header("Accept-Language", nyelv())
            if (!token.isNullOrEmpty()) {
                builder.bearerAuth(token)
            }
            // The form is built from the lambda and sent as a URL-encoded body.
            builder.setBody(FormDataContent(Parameters.build(form)))
            HttpStatement(builder, http).execute()
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        // A successful body decodes as ExchangeResponse or becomes Malformed.
        if (res.status.isSuccess()) return try { res.body<ExchangeResponse>() } catch (e: Throwable) { throw ApiFailure.Malformed("", e) }

        val errorBody = runCatching { res.body<ApiErrorBody>() }.getOrNull()
        val message = errorBody?.message?.takeUnless { it.isBlank() } ?: ""
        val error = errorBody?.error ?: ""
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and the rest are
        // Rejected.
        when (res.status.value) {
            401 -> {
                // The stored token was rejected: clear it before reporting.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(res.status.value, message)
            else -> throw ApiFailure.Rejected(error, message)
        }
    }

    /**
     * Posts a cosmetics action form; `key` and `kind` are only sent when they
     * are not blank.
     */
    suspend fun cosmeticAction(
        action: String,
        key: String,
        kind: String,
    ): CosmeticsResponse = callForm("/local/api/v1/cosmetics") {
        // action is always sent.
        append("action", action)
        // Blank values are omitted, so key "" sends no key field.
        if (key.isNotBlank()) append("key", key)
        if (kind.isNotBlank()) append("kind", kind)
    }

    /**
     * Activates a premium service: `account`, `farm` or `premium`.
     * Any other value is rejected before a request is made.
     */
    suspend fun activatePremium(what: String) {
        // An unknown value throws IllegalArgumentException, not an ApiFailure, before the token is
        // read or anything is sent; "farm" maps to activate_farm.
        val serviceAction = when (what) {
            "account" -> "activate_account"
            "farm" -> "activate_farm"
            "premium" -> "activate_premium"
            else -> throw IllegalArgumentException("unknown service: $what")
        }
        // The mapped action value is the only form field.
        action("/local/api/v1/premium") { append("action", serviceAction) }
    }

    /** Appoints [username] as the account sitter (`action=sitter`). */
    suspend fun setSitter(username: String) =
        action("/local/api/v1/premium") {
            append("action", "sitter")
            // The sitter is identified by username.
            append("username", username)
        }

    /**
     * Saves whether the auto-building system is switched on (`action=account_config`),
     * together with the [building] ranking string.
     */
    suspend fun setAutoBuild(enabled: Boolean, building: String) =
        action("/local/api/v1/premium") {
            // The action is always sent; the enabled flag depends on the switch.
            append("action", "account_config")
            // The flag is left out entirely when switched off.
            if (enabled) append("enabled", "1")
            // building is always sent, whether the switch is on or off.
            append("building", building)
        }

    /**
     * Saves the farmer template (`action=farm_template`). All six units are
     * always sent; a unit missing from [template] is sent as 0.
     */
    suspend fun setFarmTemplate(template: Map<String, Int>) =
        action("/local/api/v1/premium") {
            append("action", "farm_template")
            // A fixed list of six keys: keys in template outside it are not sent, so {axe=10,
            // ram=2} sends axe=10, the other five as 0, and drops ram.
            for (unit in listOf("spear", "sword", "axe", "spy", "light", "heavy")) {
                // A missing unit defaults to 0 before conversion to text.
                append(unit, (template[unit] ?: 0).toString())
            }
        }

    /**
     * Fetches the scavenge state. A reply that can't be read becomes
     * [ApiFailure.Malformed]; an error status is mapped to the matching
     * [ApiFailure], and a 401 also clears the stored token.
     */
    suspend fun scavenge(): ScavengeResponse {
        // Read once, before the builder is filled.
        val token = tokens.read()
        val response = try {
            val builder = HttpRequestBuilder()
            builder.url(root + "/local/api/v1/scavenge")
            builder.method = HttpMethod.Get
            builder.accept(ContentType.Application.Json)
            builder.header("Accept-Language", nyelv())
            if (!token.isNullOrEmpty()) builder.bearerAuth(token)
            HttpStatement(builder, http).execute()
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (response.status.isSuccess()) {
            val result = try {
                response.body<ScavengeResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
            // serverTime from the scavenge reply updates the clock; a value of 0 or less is
            // ignored.
            clock.observe(result.serverTime)
            return result
        }
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
        val code = body?.error ?: ""
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and the rest are
        // Rejected.
        when (val status = response.status.value) {
            401 -> {
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500..599 -> throw ApiFailure.ServerError(status, message)
            else -> throw ApiFailure.Rejected(code, message)
        }
    }

    /** Unlocks scavenge [option] (`action=unlock`). */
    suspend fun scavengeUnlock(option: Int) =
        action("/local/api/v1/scavenge/action") {
            append("action", "unlock")
            // The option number is sent as a decimal string.
            append("option", option.toString())
        }

    /**
     * Sends [units] on scavenge [option] (`action=send`). Units with a count
     * of zero or less are left out.
     */
    suspend fun scavengeSend(option: Int, units: Map<String, Int>) =
        action("/local/api/v1/scavenge/action") {
            append("action", "send")
            append("option", option.toString())
            // Units with a count of 0 or less are skipped.
            for ((unit, amount) in units) if (amount > 0) append(unit, amount.toString())
        }

    /**
     * Lekéri az eseményeket (`GET /local/api/v1/events`).
     *
     * Hibás válasznál a szerver hibatörzséből [ApiFailure]-t dob; 401 esetén előbb
     * törli a tárolt tokent.
     */
    public suspend fun events(): EventsResponse {
        // Read once, before the request is built.
        val token = tokens.read()
        val valasz: HttpResponse = try {
            http.request {
                url(root + "/local/api/v1/events")
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
            }
        } catch (failure: ApiFailure) {
            throw failure
        } catch (cause: Throwable) {
            throw cause.asFailure()
        }

        if (valasz.status.isSuccess()) {
            // A decode failure becomes Malformed before the clock is touched.
            val esemenyek = runCatching { valasz.body<EventsResponse>() }
                .getOrElse { cause -> throw ApiFailure.Malformed("", cause) }
            // a szerver idejét a válasz pecsétje alapján rögzítjük
            clock.observe(esemenyek.serverTime)
            return esemenyek
        }

        // a hibatörzs olvasása nem kötelező: ha nem értelmezhető, üres üzenettel megyünk tovább
        val hiba = runCatching { valasz.body<ApiErrorBody>() }.getOrNull()
        val uzenet = hiba?.message?.takeUnless { it.isBlank() } ?: ""
        val kod = hiba?.error ?: ""
        // 500 until 600 is the same range as 500..599.
        throw when (val status = valasz.status.value) {
            401 -> {
                tokens.write(null)
                ApiFailure.Unauthorized(uzenet)
            }
            404 -> ApiFailure.NotFound(uzenet)
            in 500 until 600 -> ApiFailure.ServerError(status, uzenet)
            else -> ApiFailure.Rejected(kod, uzenet)
        }
    }

    // Read once, before the request is built.
    suspend fun groups(): GroupsResponse {
        val token = tokens.read()
        val response: HttpResponse = try {
            http.request(root + "/local/api/v1/groups") {
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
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
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and anything else is
        // Rejected.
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

    // groupAction sends action=create plus the group name.
    suspend fun groupCreate(name: String) = groupAction("create") { append("name", name) }

    // The group id and the new name are both sent.
    suspend fun groupRename(id: Long, name: String) =
        groupAction("rename") { append("id", id.toString()); append("name", name) }

    // Only the group id is sent.
    suspend fun groupDelete(id: Long) =
        groupAction("delete") { append("id", id.toString()) }

    // member picks the action: true sends add, false sends remove, together with the group and
    // village ids.
    suspend fun groupSetVillage(id: Long, villageId: Long, member: Boolean) =
        groupAction(if (member) "add" else "remove") {
            append("id", id.toString()); append("village", villageId.toString())
        }

    // Shared path for group actions: action comes first, then the fields extra adds.
    private suspend fun groupAction(what: String, extra: ParametersBuilder.() -> Unit) =
        action("/local/api/v1/groups/action") { append("action", what); extra() }

    // Read the token once, then GET the farm list.
    suspend fun farm(radius: Int? = null): FarmResponse {
        val token = tokens.read()
        val response = try {
            http.request(root + "/local/api/v1/farm") {
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
                // A null radius omits the parameter, so the server receives only the common
                // headers.
                if (radius != null) parameter("radius", radius)
            }
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        if (response.status.isSuccess()) {
            val farm = try {
                response.body<FarmResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
            // serverTime from the farm reply updates the clock; a value of 0 or less is ignored.
            clock.observe(farm.serverTime)
            return farm
        }

        // The error body is optional; a body that cannot be parsed counts as missing.
        val errorBody = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = errorBody?.message?.takeUnless { it.isBlank() } ?: ""
        val error = errorBody?.error ?: ""
        throw when (response.status.value) {
            401 -> {
                // The stored token is no longer accepted, so it is cleared.
                tokens.write(null)
                ApiFailure.Unauthorized(message)
            }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(error, message)
        }
    }

    suspend fun farmSend(targetId: Long, templateId: Long) {
        action("/local/api/v1/farm") {
            append("target_id", targetId.toString())
            // The template id is sent under the field name template.
            append("template", templateId.toString())
        }
    }

    suspend fun cancelBuild(id: Long) {
        action("/local/api/v1/village/cancel") {
            // The queue field selects the build queue; id names the entry to cancel.
            append("queue", "build")
            append("id", id.toString())
        }
    }

    suspend fun cancelTrain(id: Long) {
        action("/local/api/v1/village/cancel") {
            // The same path as cancelBuild, with queue=train.
            append("queue", "train")
            append("id", id.toString())
        }
    }

    suspend fun cancelAllTrain(building: String) {
        action("/local/api/v1/village/cancel") {
            append("queue", "train")
            // all=1 together with the building addresses the whole training queue of that building
            // instead of one entry.
            append("all", "1")
            append("building", building)
        }
    }

    suspend fun callMilitia() {
        // An empty form, so the POST carries no fields.
        action("/local/api/v1/village/militia") { }
    }

    suspend fun createTemplate(name: String, troops: Map<String, Int>) {
        action("/local/api/v1/templates") {
            append("action", "create")
            append("name", name)
            // Troops with a count of 0 or less are skipped.
            troops.forEach { (troop, count) ->
                if (count > 0) append(troop, count.toString())
            }
        }
    }

    suspend fun deleteTemplate(id: Long) {
        action("/local/api/v1/templates") {
            // Deletes a template by its id.
            append("action", "delete")
            append("id", id.toString())
        }
    }

    /** A harc-szimulátor (részleges sereg-összetétel: csak a pozitív darabszámok kerülnek a kérésbe). */
    suspend fun simulate(
        attacker: Map<String, Int>,
        defender: Map<String, Int>,
        wall: Int = 0,
    ): SimulationResponse = call(HttpMethod.Post, "/local/api/v1/simulate") {
        // The POST body is a URL-encoded form built from both armies and the wall level.
        setBody(
            FormDataContent(
                parameters {
                    // Attacker units are prefixed: {axe=100} sends att_axe=100.
                    attacker.forEach { (id, n) -> if (n > 0) append("att_$id", n.toString()) }
                    // Defender units get the def_ prefix; non-positive counts are skipped.
                    defender.forEach { (id, n) -> if (n > 0) append("def_$id", n.toString()) }
                    // wall is always sent, as 0 by default.
                    append("wall", wall.toString())
                }
            )
        )
    }

    /** Posts a form to [path] and decodes the reply as [T]; error replies are thrown as [ApiFailure]. */
    private suspend inline fun <reified T : Any> callForm(
        path: String,
        crossinline form: ParametersBuilder.() -> Unit,
    ): T {
        // Read once, before the request is built.
        val stored = tokens.read()
        val response = try {
            // http.post sets the method, so only headers and the body are configured here.
            http.post("$root$path") {
                accept(ContentType.Application.Json)
                header(HttpHeaders.AcceptLanguage, nyelv())
                if (!stored.isNullOrEmpty()) bearerAuth(stored)
                // form is crossinline because it runs inside the Parameters.build lambda.
                setBody(FormDataContent(Parameters.build { form() }))
            }
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        if (response.status.isSuccess()) {
            return try {
                response.body<T>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
        }
        val parsed = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val code = parsed?.error.orEmpty()
        val message = parsed?.message?.takeIf { it.isNotBlank() }.orEmpty()
        // The failure is built first and thrown below; a 401 still clears the store before that.
        val failure: ApiFailure = when (response.status.value) {
            // The stored token was refused, so it is dropped before reporting.
            401 -> { tokens.write(null); ApiFailure.Unauthorized(message) }
            404 -> ApiFailure.NotFound(message)
            in 500..599 -> ApiFailure.ServerError(response.status.value, message)
            else -> ApiFailure.Rejected(code, message)
        }
        // Every branch of the when yields a failure, so this line always throws.
        throw failure
    }

    /**
     * Performs an action endpoint: `POST` with a form body, attaches the
     * stored bearer token and the language, expects an [OkResponse].
     */
    private suspend fun action(path: String, form: ParametersBuilder.() -> Unit) {
        // Read once, before the request is built.
        val token = tokens.read()
        val response = try {
            http.request {
                url(root + path)
                method = HttpMethod.Post
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) {
                    bearerAuth(token)
                }
                // parameters(form) builds the fields the caller appended.
                setBody(FormDataContent(parameters(form)))
            }
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }

        // Success is a 2xx whose body decodes as OkResponse; its contents are discarded.
        if (response.status.isSuccess()) {
            try {
                response.body<OkResponse>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
            // The return is needed so the error mapping below is skipped on success.
            return
        }

        // Error bodies are optional; an unreadable one falls back to empty text.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeUnless { it.isBlank() } ?: ""
        val error = body?.error ?: ""
        // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and anything else is
        // Rejected.
        when (response.status.value) {
            401 -> {
                // The stored token was rejected, so it is dropped.
                tokens.write(null)
                throw ApiFailure.Unauthorized(message)
            }
            404 -> throw ApiFailure.NotFound(message)
            in 500 until 600 -> throw ApiFailure.ServerError(response.status.value, message)
            else -> throw ApiFailure.Rejected(error, message)
        }
    }

  /**
   * POST one tribe action: `action` plus the params added by [extra].
   * A 2xx reply is success; 401 clears the stored token and throws `Unauthorized`,
   * 404 throws `NotFound`, 5xx `ServerError`, anything else `Rejected`.
   */
  private suspend fun tribeAction(action: String, extra: ParametersBuilder.() -> Unit) {
    // Read once, before the request is built.
    val token = tokens.read()
    val response = try {
      // Every tribe action posts to this one path; the action field selects the operation.
      http.request("$root/local/api/v1/tribe/action") {
        method = HttpMethod.Post
        accept(ContentType.Application.Json)
        header(HttpHeaders.AcceptLanguage, nyelv())
        if (!token.isNullOrEmpty()) bearerAuth(token)
        setBody(
          FormDataContent(
            parameters {
              // action is appended first, so it always precedes the fields from extra.
              append("action", action)
              // extra adds the fields specific to each action, and may add none.
              extra()
            },
          ),
        )
      }
    } catch (e: ApiFailure) {
      throw e
    } catch (e: Throwable) {
      throw e.asFailure()
    }
    if (response.status.isSuccess()) {
      // The OkResponse is decoded only to check the reply's shape.
      try { response.body<OkResponse>() } catch (t: Throwable) { throw ApiFailure.Malformed("", t) }
      return
    }
    // Error replies may carry a JSON body; an unreadable one is treated as absent.
    val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
    val message = body?.message?.takeUnless { it.isBlank() } ?: ""
    val error = body?.error ?: ""
    // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and the rest are Rejected.
    when (response.status.value) {
      401 -> {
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
    // Offset 0 is omitted, so the first page sends no offset.
    if (offset > 0) parameter("offset", offset)
    // Limit 0 or less is omitted.
    if (limit > 0) parameter("limit", limit)
  }

    // Shared request helper that sends calls with an optional bearer token and a
    // language header, and turns failed replies into ApiFailure values.
    private suspend inline fun <reified T> call(
        method: HttpMethod,
        path: String,
        authenticated: Boolean = true,
        noinline block: (HttpRequestBuilder.() -> Unit)? = null,
    ): T {
        // With authenticated false the store is not read, so no Bearer header is sent.
        val token = if (authenticated) tokens.read() else null
        val response: HttpResponse = try {
            http.request("$root$path") {
                this.method = method
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                if (!token.isNullOrEmpty()) bearerAuth(token)
                // block is optional and runs last, after the common headers.
                block?.invoke(this)
            }
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            throw e.asFailure()
        }
        // unwrap decodes T or throws the mapped ApiFailure.
        return unwrap(response)
    }

    // A 2xx body decodes as T or becomes Malformed; any other status is mapped from the optional
    // error body.
    private suspend inline fun <reified T> unwrap(response: HttpResponse): T =
        if (response.status.isSuccess()) {
            try {
                response.body<T>()
            } catch (e: Throwable) {
                throw ApiFailure.Malformed("", e)
            }
        } else {
            val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
            val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
            val key = body?.error.orEmpty()
            // 401 clears the store, 404 is NotFound, 500–599 is ServerError, and anything else is
            // Rejected with the error code.
            throw when (response.status.value) {
                401 -> {
                    // The stored token is no longer accepted, so drop it.
                    tokens.write(null)
                    ApiFailure.Unauthorized(message)
                }
                404 -> ApiFailure.NotFound(message)
                in 500..599 -> ApiFailure.ServerError(response.status.value, message)
                else -> ApiFailure.Rejected(key, message)
            }
        }

    // Request payloads

    @Serializable private data class LoginRequest(
        val username: String,
        val password: String,
        val device: String?,
    )
}
