package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.ApiErrorBody
import hu.mitedor.core.model.CosmeticsResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/** A ktor-alapú kliens. */
class MitedorApi internal constructor(
    private val tokens: TokenStore,
    /** A betöltött locale neve; kérésenként kérjük le, így a nyelvváltást is követi. */
    private val nyelv: () -> String,
    platformClient: HttpClient? = null,
    baseUrlOverride: String? = null,
) {
    /**
     * An override is used exactly as given. Otherwise trailing slashes are trimmed from the
     * configured URL, so appending API_BASE and a path that starts with '/' never yields a double
     * slash.
     */
    private val root = baseUrlOverride ?: (AppConfig.requireUrl().trimEnd('/') + AppConfig.API_BASE)
    /** A platform kliense; ha nincs megadva, az alapértelmezett. */
    private val http = platformClient ?: defaultHttpClient(tokens)

    /** A napi jutalom átvétele. */
    suspend fun claimDaily(): Unit = action("/local/api/v1/daily") {}

    /** A heti jutalom átvétele (ugyanazon a végponton, `kind=weekly`). */
    suspend fun claimWeekly(): Unit = action("/local/api/v1/daily") { append("kind", "weekly") }

    /** Pontcsomag vásárlása. */
    suspend fun buyPoints(packageId: String): Unit = action("/local/api/v1/premium") {
        append("action", "buy_points")
        append("package", packageId)
    }

    /** Zászló felvétele a megadott kulccsal. */
    suspend fun equipFlag(key: String): Unit = action("/local/api/v1/flags") {
        append("action", "equip")
        append("type", key)
    }

    /** A viselt zászló levétele (`action=remove`). */
    suspend fun removeFlag(): Unit = action("/local/api/v1/flags") { append("action", "remove") }

    /** Nyersanyag küldése egy másik játékosnak. */
    suspend fun sendResources(to: String, wood: Int, stone: Int, iron: Int): Unit = action("/local/api/v1/market") {
        append("action", "send")
        append("target_user", to)
        append("wood", wood.toString())
        append("stone", stone.toString())
        append("iron", iron.toString())
    }

    /** Piaci ajánlat feladása. */
    suspend fun createOffer(giveType: String, giveAmount: Int, wantType: String, wantAmount: Int): Unit =
        action("/local/api/v1/market") {
            append("action", "create_offer")
            append("give_type", giveType)
            append("give_amount", giveAmount.toString())
            append("want_type", wantType)
            append("want_amount", wantAmount.toString())
        }

    /** Piaci ajánlat elfogadása. */
    suspend fun acceptOffer(id: Long): Unit = action("/local/api/v1/market") {
        append("action", "accept_offer")
        append("id", id.toString())
    }

    /** Saját piaci ajánlat visszavonása. */
    suspend fun cancelOffer(id: Long): Unit = action("/local/api/v1/market") {
        append("action", "cancel_offer")
        append("id", id.toString())
    }

    /** Érmeverés az akadémián. */
    suspend fun mintCoin(): Unit = action("/local/api/v1/academy") { append("action", "mint") }

    /** Nemes toborzása az akadémián. */
    suspend fun recruitNoble(): Unit = action("/local/api/v1/academy") { append("action", "recruit") }

    /** A kozmetikai elemek lekérése. */
    suspend fun cosmetics(): CosmeticsResponse {
        val token = tokens.read()
        val response: HttpResponse = try {
            HttpStatement(HttpRequestBuilder().apply {
                url(root + "/local/api/v1/cosmetics")
                method = HttpMethod.Get
                accept(ContentType.Application.Json)
                header("Accept-Language", nyelv())
                // When the token is null or empty, no Authorization header is sent.
                if (!token.isNullOrEmpty()) bearerAuth(token)
            }, http).execute()
        } catch (e: ApiFailure) {
            throw e
        } catch (e: Throwable) {
            // Any other transport error becomes an ApiFailure, so callers only need to handle that
            // type.
            throw e.asFailure()
        }
        if (response.status.isSuccess()) {
            try {
                return response.body<CosmeticsResponse>()
            } catch (e: Throwable) {
                // A 2xx status with a body that cannot be decoded becomes Malformed with an empty
                // message, keeping the parse error as its cause.
                throw ApiFailure.Malformed("", e)
            }
        }
        // A hibatörzs olvasása nem kötelező: ha nem értelmezhető, üres üzenettel megyünk tovább.
        val body = runCatching { response.body<ApiErrorBody>() }.getOrNull()
        // A blank server message is normalised to the empty string.
        val message = body?.message?.takeIf { it.isNotBlank() } ?: ""
        val error = body?.error ?: ""
        // 401, 404 and 5xx each get their own failure type. Every other non-2xx status, such as
        // 400 or 403, becomes Rejected carrying the server's error code.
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
}
