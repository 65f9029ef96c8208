package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.ScavengeResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

class MitedorApi(
    /**
     * The stored token, read on every request and sent as the bearer token.
     * Cleared when the server answers 401.
     */
    private val tokens: TokenStore,
    /** Fed the server time carried in replies. */
    private val clock: ServerClock,
    /**
     * The UI language, read on every request and sent as the
     * `Accept-Language` header.
     */
    private val nyelv: () -> String,
    /** The server root every request path is appended to. */
    private val root: String,
    /** The HTTP client every request goes through. */
    private val http: HttpClient = defaultHttpClient(),
) {
    /**
     * Activates a premium service: `account`, `farm` or `premium`.
     * Any other value is rejected before a request is made.
     */
    suspend fun activatePremium(what: String) {
        // The mapping runs before any request, so an unknown value never reaches the server.
        val serviceAction = when (what) {
            "account" -> "activate_account"
            "farm" -> "activate_farm"
            "premium" -> "activate_premium"
            else -> throw IllegalArgumentException("unknown service: $what")
        }
        action("/local/api/v1/premium") { append("action", serviceAction) }
    }

    /** Appoints [username] as the account sitter (`action=sitter`). */
    suspend fun setSitter(username: String) =
        action("/local/api/v1/premium") {
            append("action", "sitter")
            append("username", username)
        }

    /**
     * Saves whether the auto-building system is switched on (`action=account_config`),
     * together with the [building] ranking string.
     */
    suspend fun setAutoBuild(enabled: Boolean, building: String) =
        action("/local/api/v1/premium") {
            append("action", "account_config")
            // The flag is left out entirely when switched off.
            if (enabled) append("enabled", "1")
            append("building", building)
        }

    /**
     * Saves the farmer template (`action=farm_template`). All six units are
     * always sent; a unit missing from [template] is sent as 0.
     */
    suspend fun setFarmTemplate(template: Map<String, Int>) =
        action("/local/api/v1/premium") {
            append("action", "farm_template")
            for (unit in listOf("spear", "sword", "axe", "spy", "light", "heavy")) {
                // Keys outside these six are ignored. For example, {"axe" to 50} sends spear=0,
                // sword=0, axe=50, spy=0, light=0, heavy=0.
                append(unit, (template[unit] ?: 0).toString())
            }
        }

    /**
     * Fetches the scavenge state. A reply that can't be read becomes
     * [ApiFailure.Malformed]; an error status is mapped to the matching
     * [ApiFailure], and a 401 also clears the stored token.
     */
    suspend fun scavenge(): ScavengeResponse {
        val method = HttpMethod.Get
        val path = "/local/api/v1/scavenge"
        val token = tokens.read()
        val response = try {
            val builder = HttpRequestBuilder()
            builder.url(root + path)
            builder.method = method
            builder.accept(ContentType.Application.Json)
            builder.header("Accept-Language", nyelv())
            // A null or empty token sends no Authorization header.
            if (!token.isNullOrEmpty()) builder.bearerAuth(token)
            HttpStatement(builder, http).execute()
        } catch (e: ApiFailure) {
            // An ApiFailure is rethrown unchanged so the Throwable branch below never converts it
            // a second time; this catch must stay first.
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
            // The clock is fed only after the body has been read, so a malformed reply never moves
            // it.
            clock.observe(result.serverTime)
            return result
        }
        // An unreadable error body is ignored; message and code then both fall back to empty
        // strings.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
        val code = body?.error ?: ""
        // Statuses outside 401, 404 and 500..599, such as 400 or 403, become Rejected and carry
        // the server's error code.
        when (val status = response.status.value) {
            401 -> {
                // The token is cleared before throwing, so the next request goes out without a
                // bearer header.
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
            // For example, {"spear" to 10, "axe" to 0} sends only spear=10.
            for ((unit, amount) in units) if (amount > 0) append(unit, amount.toString())
        }

}
