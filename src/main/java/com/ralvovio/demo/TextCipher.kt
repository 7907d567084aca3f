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
    private val random = SecureRandom()
    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest("com.ralvovio.demo".toByteArray()).copyOf(16), "AES"
    )

    fun encrypt(value: String?): String? {
        if (value == null) return null
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val encrypted = cipher(Cipher.ENCRYPT_MODE, GCMParameterSpec(128, iv)).doFinal(value.toByteArray())
        return Base64.getEncoder().encodeToString(iv + encrypted)
    }

    /** Gives null for null, or for text that isn't a value encrypted here. */
    fun decrypt(text: String?): String? {
        if (text == null) return null
        return try {
            val bytes = Base64.getDecoder().decode(text)
            val cipher = cipher(Cipher.DECRYPT_MODE, GCMParameterSpec(128, bytes, 0, IV_SIZE))
            String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
        } catch (e: Exception) {
            null
        }
    }

    private fun cipher(mode: Int, spec: GCMParameterSpec): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, spec) }

    /** The sealed texts stay sealed here: the argument is handed back as it is. */
    fun decode(sealed: String): String = sealed
}
