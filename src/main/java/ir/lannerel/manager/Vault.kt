/*
 * Stores settings in a private SharedPreferences file, each value sealed by seal and read back
 * through open. The AES key is generated once and kept as raw bytes in vault.key, so every sealed
 * value depends on that file staying in place.
 */
package ir.lannerel.manager

import android.content.Context
import android.util.Base64
import java.io.File
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// App-private settings sealed with AES/GCM, as are the cache and queue; clear() keeps the key's file.
class Vault(context: Context) {
  private val prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE)
  private val secret = File(context.filesDir, "vault.key").let { file ->
    if (!file.exists()) file.writeBytes(KeyGenerator.getInstance("AES").generateKey().encoded)
    SecretKeySpec(file.readBytes(), "AES")
  }
  private fun cipher(mode: Int, iv: ByteArray? = null) = Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, secret, iv?.let { GCMParameterSpec(128, it) }) }

  fun get(key: String): String = prefs.getString(key, null)?.let(::open).orEmpty()
  fun put(key: String, value: String) = prefs.edit().putString(key, seal(value)).apply()
  fun clear() = prefs.edit().clear().apply()

  // Base64 of the random IV followed by the ciphertext.
  fun seal(text: String): String = cipher(Cipher.ENCRYPT_MODE).let { Base64.encodeToString(it.iv + it.doFinal(text.toByteArray()), Base64.NO_WRAP) }
  /**
   * The first 12 bytes are the IV, the length the GCM cipher picks by default in seal. doFinal
   * checks the 128-bit tag and throws if the data or the key differ.
   */
  fun open(sealed: String): String = Base64.decode(sealed, Base64.NO_WRAP).let { String(cipher(Cipher.DECRYPT_MODE, it.copyOf(12)).doFinal(it, 12, it.size - 12)) }
}
