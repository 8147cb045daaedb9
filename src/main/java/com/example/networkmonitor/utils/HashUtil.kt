/*
 * Hashes a string's UTF‑8 bytes with SHA‑256 and returns 64 lowercase hex characters, two per
 * byte.
 */
package com.example.networkmonitor.utils

import java.security.MessageDigest

object HashUtil {
    fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
