/*
 * Encrypts and decrypts note HTML in the OpenSSL "Salted__" layout, using AES-256-CBC with a key
 * and IV derived by chained MD5 over the password and salt, then Base64. encrypt puts a fixed
 * marker before the HTML, and decrypt strips it after strict UTF-8 decoding. isEncrypted accepts
 * that layout or the "NorroVelEncrypted:1:" prefix, and decrypt hands the prefixed form to
 * LocalEncryption. Password, key material and plaintext buffers are zeroed in finally blocks.
 */
package com.norrovel.app

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object EncryptedNoteBody {
  /**
   * Whitespace is dropped so wrapped Base64 still decodes, and invalid Base64 throws
   * IllegalArgumentException.
   */
  private fun bytes(body: String) = Base64.getDecoder().decode(body.filterNot(Char::isWhitespace))
  fun isEncrypted(body: String): Boolean {
    if (body.startsWith("NorroVelEncrypted:1:")) return true
    // 32 bytes is the minimum: an 8-byte header, an 8-byte salt and one 16-byte cipher block.
    return try { val b = bytes(body); b.size >= 32 && b.copyOfRange(0, 8).contentEquals("Salted__".toByteArray(Charsets.US_ASCII)) } catch (e: IllegalArgumentException) { false }
  }
  fun encrypt(html: String, password: String): String {
    require(password.isNotEmpty()) { "笔记密码不能为空" }
    val salt = ByteArray(8).also(SecureRandom()::nextBytes)
    val pw = password.toByteArray(Charsets.UTF_8)
    val plain = ("NoTeStAtIoNMaGic" + html).toByteArray(Charsets.UTF_8)
    val km = ByteArray(48); var prev = ByteArray(0)
    try {
      // OpenSSL-style key and IV derivation: chained MD5 over previous digest, password and salt
      for (i in 0 until 48 step 16) { val d=MessageDigest.getInstance("MD5"); d.update(prev); d.update(pw); d.update(salt); prev.fill(0); prev=d.digest(); prev.copyInto(km,i) }
      // Three 16-byte digests fill km, so bytes 0–31 become the key and 32–47 the IV.
      val c=Cipher.getInstance("AES/CBC/PKCS5Padding").also{it.init(Cipher.ENCRYPT_MODE,SecretKeySpec(km.copyOfRange(0,32),"AES"),IvParameterSpec(km.copyOfRange(32,48)))}
      return Base64.getEncoder().encodeToString("Salted__".toByteArray(Charsets.US_ASCII) + salt + c.doFinal(plain))
    } finally { pw.fill(0); plain.fill(0); km.fill(0); prev.fill(0) }
  }
  fun decrypt(body: String, password: String): String {
    if (body.startsWith("NorroVelEncrypted:1:")) return LocalEncryption.decrypt(body, password)
    require(isEncrypted(body))
    // After the 16-byte prefix, the ciphertext must be whole blocks, so 48 bytes gives two blocks.
    val all = bytes(body); require((all.size - 16) % 16 == 0); val salt = all.copyOfRange(8, 16)
    val pw = password.toByteArray(Charsets.UTF_8); val km=ByteArray(48); var prev=ByteArray(0); var clear: ByteArray? = null
    try {
      for (i in 0 until 48 step 16){ val d=MessageDigest.getInstance("MD5"); d.update(prev); d.update(pw); d.update(salt); prev.fill(0); prev=d.digest(); prev.copyInto(km,i)}
      val c=Cipher.getInstance("AES/CBC/PKCS5Padding").also{it.init(Cipher.DECRYPT_MODE,SecretKeySpec(km.copyOfRange(0,32),"AES"),IvParameterSpec(km.copyOfRange(32,48)))}
      clear = c.doFinal(all,16,all.size-16)
      // REPORT makes invalid UTF-8 throw instead of being replaced.
      val text = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(clear)).toString()
      // removePrefix returns the text unchanged if the marker is absent.
      return text.removePrefix("NoTeStAtIoNMaGic")
    } finally { pw.fill(0); km.fill(0); prev.fill(0); clear?.fill(0) }
  }
}
