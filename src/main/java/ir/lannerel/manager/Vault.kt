package ir.lannerel.manager

import android.content.Context
import android.util.Base64
import java.io.File
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * App-private settings whose values are sealed with AES/GCM, as are the cached responses and queued
 * payloads. The key is made once and kept in its own file, apart from what clear() wipes, so rows
 * sealed earlier stay readable.
 */
class Vault(context: Context) {
    private val prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE)
    private val secret = File(context.filesDir, "vault.key").let { file ->
        if (!file.exists()) file.writeBytes(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded)
        SecretKeySpec(file.readBytes(), "AES")
    }

    fun get(key: String): String = prefs.getString(key, null)?.let(::open).orEmpty()
    fun put(key: String, value: String) = prefs.edit().putString(key, seal(value)).apply()
    fun clear() = prefs.edit().clear().apply()

    // The random IV stands before the ciphertext, both in one Base64 string.
    fun seal(text: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, secret) }
        return Base64.encodeToString(cipher.iv + cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    fun open(sealed: String): String {
        val bytes = Base64.decode(sealed, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(128, bytes, 0, 12)) }
        return String(cipher.doFinal(bytes, 12, bytes.size - 12))
    }
}
