package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.CosmeticsResponse
import io.ktor.client.HttpClient

class MitedorApi(
    /** Bearer token source; written with null to clear it. */
    private val tokens: TokenStore,
    /** Value sent as the Accept-Language header. */
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {
    /**
     * Posts a cosmetics action form; `key` and `kind` are only sent when they
     * are not blank.
     */
    suspend fun cosmeticAction(
        action: String,
        key: String,
        kind: String,
    ): CosmeticsResponse = callForm("/local/api/v1/cosmetics") {
        // The action is always sent, even when blank.
        append("action", action)
        // A blank key or kind is left out of the form, so no empty field is sent.
        if (key.isNotBlank()) append("key", key)
        if (kind.isNotBlank()) append("kind", kind)
    }
}
