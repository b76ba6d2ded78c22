/*
 * Encrypts and decrypts strings with an AES key held in the Android Keystore under a fixed alias,
 * and creates that key on first use. Encryption output is Base64 of the cipher's 12-byte IV
 * followed by the ciphertext and GCM tag, and decryption splits that same layout back apart. Empty
 * input and any failure both give an empty string, so a caller cannot tell an error from an empty
 * secret.
 */
package online.sybevo.diski

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Шифрование секретов с привязкой ключа к устройству через Android Keystore (AES-GCM). */
object Секрет {
    private const val АЛИАС = "diski-secret-v1"
    private const val ТРАНСФОРМАЦИЯ = "AES/GCM/NoPadding"
    private const val ДЛИНА_IV = 12
    private const val ДЛИНА_ТЕГА = 128

    /**
     * The existing entry is returned first, so every call shares one key; only a missing entry
     * leads to generation, which stores the new key under the alias.
     */
    private fun ключ(): SecretKey {
        val хранилище = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (хранилище.getEntry(АЛИАС, null) as? java.security.KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val генератор = javax.crypto.KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        генератор.init(
            KeyGenParameterSpec.Builder(
                АЛИАС,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return генератор.generateKey()
    }

    fun зашифровать(текст: String): String = runCatching {
        if (текст.isEmpty()) return@runCatching ""
        val шифр = Cipher.getInstance(ТРАНСФОРМАЦИЯ)
        шифр.init(Cipher.ENCRYPT_MODE, ключ())
        val данные = шифр.doFinal(текст.toByteArray(Charsets.UTF_8))
        // The keystore picks a fresh IV for each encryption, so it is prepended here for
        // decryption to read back.
        Base64.encodeToString(шифр.iv + данные, Base64.NO_WRAP)
    }.getOrDefault("")

    fun расшифровать(данные: String): String = runCatching {
        if (данные.isEmpty()) return@runCatching ""
        val сырое = Base64.decode(данные, Base64.NO_WRAP)
        // Example: 40 decoded bytes give an IV from bytes 0–11 and 28 bytes of ciphertext plus a
        // 16-byte tag. Input shorter than 12 bytes throws and yields "".
        val iv = сырое.copyOfRange(0, ДЛИНА_IV)
        val шифртекст = сырое.copyOfRange(ДЛИНА_IV, сырое.size)
        val шифр = Cipher.getInstance(ТРАНСФОРМАЦИЯ)
        // A wrong key or altered data fails tag verification in doFinal, which also ends as "".
        шифр.init(Cipher.DECRYPT_MODE, ключ(), GCMParameterSpec(ДЛИНА_ТЕГА, iv))
        String(шифр.doFinal(шифртекст), Charsets.UTF_8)
    }.getOrDefault("")
}
