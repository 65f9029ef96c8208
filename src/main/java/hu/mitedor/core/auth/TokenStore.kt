package hu.mitedor.core.auth

/**
 * Persists the signed bearer token. The Android implementation encrypts the token via an
 * AndroidKeyStore AES/GCM key (see [AndroidTokenStore]).
 */
interface TokenStore {
    /** Returns the persisted token, or null if the user is signed out. */
    suspend fun read(): String?

    /** Persists [token]; passing null clears the stored credential. */
    suspend fun write(token: String?)
}
