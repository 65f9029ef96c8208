// Stand-in for the device's AndroidKeyStore (not the real one): Robolectric has no keystore daemon, so this
// JCA provider named "AndroidKeyStore" keeps secret keys in memory for AndroidTokenStore's KeyStore and
// KeyGenerator calls. The AES/GCM encryption itself runs in the JDK's own provider.
package hu.mitedor.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Tar::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /** The keystore: alias -> secret key, shared by every KeyStore instance, like the device's. */
    class Tar : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = kulcsok[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            kulcsok[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Each call returns the current time rather than the moment the key was stored, unlike
         * AndroidKeyStore, which keeps a creation date for every entry.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (kulcsok.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            kulcsok[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { kulcsok.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(kulcsok.keys.toList())
        override fun engineContainsAlias(alias: String) = kulcsok.containsKey(alias)
        override fun engineSize() = kulcsok.size
        override fun engineIsKeyEntry(alias: String) = kulcsok.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Generates an AES key under the spec's alias and stores it in [Tar]. */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var meret = 256

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is needed")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Read by name: a Robolectric sandbox may load KeyGenParameterSpec through another class loader.
            alias = params!!.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            meret = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec is needed")
        override fun engineGenerateKey(): SecretKey {
            val a = checkNotNull(alias) { "not initialised" }
            // The key comes from SunJCE, and the spec's purposes, block modes and padding are
            // never checked, whereas AndroidKeyStore enforces those restrictions on use.
            return KeyGenerator.getInstance("AES", "SunJCE").apply { init(meret) }.generateKey().also { kulcsok[a] = it }
        }
    }

    companion object {
        private val kulcsok: MutableMap<String, SecretKey> = ConcurrentHashMap()

        /** Registers the stand-in once per JVM, as the device provides AndroidKeyStore. */
        fun telepit() {
            val meglevo = Security.getProvider("AndroidKeyStore")
            if (meglevo?.javaClass == AndroidKeyStoreStandIn::class.java) return
            if (meglevo != null) Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
