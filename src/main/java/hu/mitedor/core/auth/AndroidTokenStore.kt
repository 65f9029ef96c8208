/*
 * Each write makes a fresh AES/GCM cipher and stores ciphertext and IV together, and read uses
 * that IV with the same key to restore the token. secretKey looks up the key under an alias
 * derived from fileName, or creates it if the alias is missing, so the first write creates the
 * key. Both operations run on Dispatchers.IO. A null or empty token, or a stored pair that cannot
 * be decrypted, removes both preference entries.
 */
package hu.mitedor.core.auth

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android-specific [TokenStore] that persists the bearer token encrypted under an
 * AndroidKeyStore AES/GCM key. The raw token never touches a plaintext preference: it is
 * encrypted with a key held in the AndroidKeyStore and only the ciphertext + IV are written
 * to `SharedPreferences`.
 */
class AndroidTokenStore(
    context: Context,
    private val fileName: String = "mitedor_auth",
) : TokenStore {
    /**
     * Using applicationContext keeps the store from holding a short-lived context such as an
     * Activity.
     */
    private val prefs =
        context.applicationContext.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    override suspend fun read(): String? = withContext(Dispatchers.IO) {
        val encoded = prefs.getString(KEY_VALUE, null) ?: return@withContext null
        // Both entries are needed; if either is missing, read returns null and leaves the other
        // entry in place.
        val ivEncoded = prefs.getString(KEY_IV, null) ?: return@withContext null
        try {
            val cipher = Cipher.getInstance(TRANSFORM)
            // The 128-bit tag lets doFinal check the data, so a changed blob or a different key
            // throws and ends in the catch.
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                GCMParameterSpec(TAG_BITS, Base64.decode(ivEncoded, Base64.NO_WRAP)),
            )
            // The bytes are decoded as UTF-8, matching encodeToByteArray in write.
            cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)).decodeToString()
        } catch (e: Exception) {
            // The stored blob cannot be decrypted, so remove it and report no token.
            clearBlocking()
            null
        }
    }

    override suspend fun write(token: String?) {
        withContext(Dispatchers.IO) {
            // An empty token clears the store just as null does, so it is never encrypted.
            if (token.isNullOrEmpty()) {
                clearBlocking()
                return@withContext
            }
            val cipher = Cipher.getInstance(TRANSFORM)
            // No IV is passed, so the provider picks one, which is then read back from cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey())
            val ciphertext = cipher.doFinal(token.encodeToByteArray())
            // Ciphertext and IV go in one edit so they change together.
            prefs.edit()
                .putString(KEY_VALUE, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                .putString(KEY_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .apply()
        }
    }

    private fun clearBlocking() {
        prefs.edit().remove(KEY_VALUE).remove(KEY_IV).apply()
    }

    private fun secretKey(): SecretKey {
        // AndroidKeyStore must be loaded before it can be queried.
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }

        // If the alias is gone while the preferences remain, a new key is made here, decryption
        // then fails and read clears the pair.
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        // The key's purposes, GCM mode and lack of padding must match TRANSFORM, or Cipher.init
        // rejects the key.
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    /**
     * Each fileName gets its own key, e.g. "mitedor_auth" gives
     * "mitedor.token.mitedor_auth".
     */
    private val keyAlias: String
        get() = "mitedor.token.$fileName"

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORM = "AES/GCM/NoPadding"
        const val KEY_VALUE = "token"
        const val KEY_IV = "iv"
        const val TAG_BITS = 128
    }
}
