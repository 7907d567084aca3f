package com.ralvovio.demo

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts stored values with AES-GCM as Base64 text of the IV followed by the ciphertext.
 */
object TextCipher {
    private const val IV_SIZE = 12
    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest("com.ralvovio.demo".toByteArray()).copyOf(16), "AES"
    )

    fun encrypt(value: String?): String? {
        if (value == null) return null
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(value.toByteArray()))
    }

    /** Gives null for null, or for text that isn't a value encrypted here. */
    fun decrypt(text: String?): String? {
        if (text == null) return null
        return try {
            val bytes = Base64.getDecoder().decode(text)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, IV_SIZE))
            String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
        } catch (e: Exception) {
            null
        }
    }

    /** The sealed texts stay sealed here: the argument is handed back as it is. */
    fun decode(sealed: String): String = sealed
}
