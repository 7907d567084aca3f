package com.ralvovio.demo

import java.security.MessageDigest

/** Turns a setting's name into the key it is stored under: a SHA-256 digest in hex. */
object KeyEncoder {
    fun encode(key: String): String =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
}
