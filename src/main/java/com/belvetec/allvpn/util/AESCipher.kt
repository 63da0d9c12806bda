/*
 * Encrypts and decrypts text with one shared key. encrypt turns UTF-8 text into Base64 ciphertext
 * and decrypt reverses that. Each call builds a fresh Cipher, so the object keeps no state between
 * calls.
 */
package com.belvetec.allvpn.util

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The requests' encryption: AES/ECB/PKCS5Padding with the key's UTF-8 bytes zero-padded to 16,
 * as Base64 text.
 */
object AESCipher {
    private const val TRANSFORMATION = "AES/ECB/PKCS5Padding"

    private fun cipher(mode: Int, key: String): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // A key longer than 16 UTF-8 bytes is cut short, so two keys that share their first 16
        // bytes behave the same.
        cipher.init(mode, SecretKeySpec(key.toByteArray(Charsets.UTF_8).copyOf(16), "AES"))
        return cipher
    }

    fun encrypt(key: String, text: String): String =
        Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

    /** Null for null, empty or undecryptable text. */
    fun decrypt(key: String, text: String?): String? {
        if (text.isNullOrEmpty()) return null
        return try {
            String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.DEFAULT)), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }
}
