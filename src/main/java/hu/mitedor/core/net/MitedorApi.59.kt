package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.QuickButtonsResponse
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.http.HttpMethod

class MitedorApi internal constructor(
    base: String,
    private val tokens: TokenStore,
    /** Ez megy minden kérés Accept-Language fejlécébe. */
    private val nyelv: () -> String,
    engine: HttpClientEngine,
) {
    private val root: String = base.removeSuffix("/")

    private val http = HttpClient(engine) {
        // Ktor returns non-2xx responses here instead of throwing, so error statuses must be
        // checked after each call.
        expectSuccess = false
    }

    /**
     * Gyorsművelet végrehajtása: az `action` és a nem üres mezők űrlap-törzsként mennek POST-tal
     * a `/local/api/v1/quick` végpontra.
     */
    suspend fun quickAction(
        action: String,
        fields: Map<String, String>,
    ): QuickButtonsResponse = callForm(
        method = HttpMethod.Post,
        path = "/local/api/v1/quick",
        form = {
            append("action", action)
            fields.forEach { (nev, ertek) ->
                if (ertek.isNotBlank()) append(nev, ertek)
            }
        },
    )

}
