/*
 * Encrypts note HTML with a key that PBKDF2 derives from the password, and decrypts it again. The
 * PREFIX marks encrypted bodies and is also bound into each ciphertext as associated data.
 */
package com.norrovel.app

import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Device-local authenticated encryption using PBKDF2 and AES-256-GCM. */
internal object LocalEncryption {
    const val PREFIX = "NorroVelEncrypted:1:"

    fun encrypt(html: String, password: String): String {
        require(password.isNotEmpty()) { "笔记密码不能为空" }
        // A fresh salt and nonce on each call mean the same text and password never give the same
        // output; both travel inside the payload.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val key = key(password, salt)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            cipher.updateAAD(PREFIX.toByteArray(Charsets.UTF_8))
            val encoder = Base64.getEncoder()
            // Payload layout is a 16-byte salt, then a 12-byte nonce, then the ciphertext with
            // doFinal's 16-byte tag at its end.
            val payload = salt + nonce + cipher.doFinal(html.toByteArray(Charsets.UTF_8))
            return PREFIX + encoder.encodeToString(payload)
        } finally {
            key.fill(0)
        }
    }

    fun decrypt(body: String, password: String): String {
        require(body.startsWith(PREFIX))
        val payload = Base64.getDecoder().decode(body.removePrefix(PREFIX))
        // 44 = 16 salt + 12 nonce + 16 tag, the size of an encrypted empty string.
        require(payload.size >= 44)
        val key = key(password, payload.copyOfRange(0, 16))
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, payload.copyOfRange(16, 28)))
            cipher.updateAAD(PREFIX.toByteArray(Charsets.UTF_8))
            // A wrong password or a changed payload fails the tag check, so doFinal throws instead
            // of returning text.
            val plain = cipher.doFinal(payload, 28, payload.size - 28)
            try {
                return String(plain, Charsets.UTF_8)
            } finally {
                plain.fill(0)
            }
        } finally { key.fill(0) }
    }

    internal fun key(password: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, 120_000, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }
}
