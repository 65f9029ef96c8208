package hu.mitedor.android

import android.content.Context
import hu.mitedor.core.auth.AndroidTokenStore
import hu.mitedor.core.net.MitedorApi
import hu.mitedor.core.repo.GameRepository

/**
 * Kapcsolat egy szerverhez: az API-kliens és a ráépülő adattár.
 * Tokentároló és nyelv a Session.create-ben kerül be.
 */
class Session private constructor(val baseUrl: String, val api: MitedorApi, val repo: GameRepository) {
    fun close() = api.close()

    companion object {
        /** Új kapcsolat a megadott szerverhez, Android-os tokentárolóval és a használt nyelvvel. */
        fun create(context: Context, baseUrl: String): Session {
            // The language is passed as a lambda, so it is read again on every call rather than
            // fixed when the session is created.
            val api = MitedorApi(
                baseUrl,
                AndroidTokenStore(context),
                nyelv = { Nyelvek.hasznalt(context) },
            )
            return Session(baseUrl, api, GameRepository(api))
        }
    }
}
