package com.obbelia.frittenfax.companion

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Schlüssel des Begleiters: der Geräteschlüssel (32 Zufallsbytes) bleibt auf dem Handy und
 * geht nur einmal, mit dem Kopplungscode verschlüsselt, an den PC. Danach trägt jede Anfrage
 * eine HMAC-Signatur mit diesem Schlüssel.
 */
object CompanionCrypto {
    fun b64u(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    fun unb64u(text: String): ByteArray = Base64.decode(text, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    fun newDeviceKey(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /** Öffentliche Geräte-Id: die ersten 16 Bytes des SHA-256 des Schlüssels. */
    fun deviceIdOf(key: ByteArray): String = b64u(sha256(key).copyOf(16))

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /** Signatur einer Anfrage: Methode, Pfad, Zeit und Hash des Inhalts. */
    fun sign(key: ByteArray, method: String, path: String, time: Long, body: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return b64u(mac.doFinal("$method\n$path\n$time\n${b64u(sha256(body))}".toByteArray()))
    }

    /** Verschlüsselt den Geräteschlüssel mit dem Kopplungscode (AES-GCM); Ergebnis: Nonce, Daten. */
    fun seal(code: String, key: ByteArray): Pair<String, String> {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, codeKey(code), GCMParameterSpec(128, nonce))
        return b64u(nonce) to b64u(cipher.doFinal(key))
    }

    private fun codeKey(code: String) =
        SecretKeySpec(sha256("FrittenFax-Kopplung-1\n$code".toByteArray()), "AES")
}
