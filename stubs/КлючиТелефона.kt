// Stand-in for the phone's "AndroidKeyStore" JCA provider, which Robolectric lacks: a key store of
// secret keys by alias and an AES key generator that takes KeyGenParameterSpec. The keys live in
// memory here, for the process; the cipher itself is the JVM's. Хост registers it at process start.
package online.sybevo.diski.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class КлючиТелефона : Provider("AndroidKeyStore", "1.0", "stand-in for the phone's key store") {
    init {
        put("KeyStore.AndroidKeyStore", Хранилище::class.java.name)
        put("KeyGenerator.AES", Генератор::class.java.name)
    }

    companion object {
        private val ключи = ConcurrentHashMap<String, SecretKey>()
    }

    class Хранилище : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = ключи[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            ключи[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            ключи[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { ключи.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(ключи.keys)
        override fun engineContainsAlias(alias: String) = ключи.containsKey(alias)
        override fun engineSize() = ключи.size
        override fun engineIsKeyEntry(alias: String) = ключи.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Generates an AES key of the spec's size and keeps it under the spec's alias. */
    class Генератор : KeyGeneratorSpi() {
        private var спец: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            спец = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec is required")
        }

        override fun engineGenerateKey(): SecretKey {
            val с = спец ?: throw IllegalStateException("not initialised")
            val ключ = KeyGenerator.getInstance("AES").apply { init(if (с.keySize > 0) с.keySize else 256) }.generateKey()
            ключи[с.keystoreAlias] = ключ
            return ключ
        }
    }
}
