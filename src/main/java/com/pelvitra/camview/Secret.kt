package com.pelvitra.camview

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Mots de passe, URL avec identifiants et jeton Telegram stockés chiffrés (préfixe [TAG]).
 * La clé ne dépend pas de la box, pour qu'une sauvegarde se restaure ailleurs. [dec] rend tel
 * quel ce que [enc] n'a pas produit (anciennes valeurs en clair) et ne lève jamais d'exception.
 */
object Secret {
    private const val TAG = "s1:"
    private val key = SecretKeySpec(
        java.security.MessageDigest.getInstance("SHA-256").digest("com.pelvitra.camview/secret".toByteArray()), "AES")
    private val rnd = SecureRandom()

    fun enc(s: String): String = try {
        val iv = ByteArray(12).also { rnd.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv)) }
        TAG + Base64.encodeToString(iv + c.doFinal(s.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    } catch (e: Exception) { s }

    fun dec(s: String): String {
        if (!s.startsWith(TAG)) return s
        return try {
            val b = Base64.decode(s.substring(TAG.length), Base64.NO_WRAP)
            val c = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, b, 0, 12))
            }
            String(c.doFinal(b, 12, b.size - 12), Charsets.UTF_8)
        } catch (e: Exception) { s }
    }
}
