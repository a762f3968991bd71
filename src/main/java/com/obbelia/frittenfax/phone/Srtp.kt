/*
 * Protects outgoing RTP packets for one direction, and checks and decrypts incoming ones. The
 * constructor derives the session cipher key, authentication key and salt from the master key and
 * salt. protect and unprotect both run crypt over the bytes after the header, and tag over the
 * packet plus the 32-bit rollover counter. roc and lastSeq are mutable state that track the 48-bit
 * packet index, so one instance serves one direction of one stream.
 */
package com.obbelia.frittenfax.phone

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * SRTP einer Richtung nach RFC 3711 mit AES_CM_128_HMAC_SHA1_80: Sitzungsschlüssel aus den
 * [SrtpKeys] abgeleitet, Nutzdaten im AES-Zählermodus, 80 Bit HMAC-SHA1 angehängt.
 */
internal class Srtp(keys: SrtpKeys) {
    private val master = SecretKeySpec(keys.masterKey, "AES")
    private val masterSalt = keys.masterSalt
    /**
     * Derived during construction, so master and masterSalt must be declared above these lines.
     * The 16, 20 and 14 bytes are the AES key, the HMAC key and the IV salt.
     */
    internal val sessionKey = derive(LABEL_CIPHER, 16)
    internal val sessionAuth = derive(LABEL_AUTH, 20)
    internal val sessionSalt = derive(LABEL_SALT, 14)
    private val cipher = Cipher.getInstance("AES/CTR/NoPadding")
    private val cipherKey = SecretKeySpec(sessionKey, "AES")
    private val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(sessionAuth, "HmacSHA1")) }

    // Rollover-Zähler und höchste Folgenummer (Senden bzw. Empfangen).
    private var roc = 0L
    private var lastSeq = -1

    /** Ein RTP-Paket verschlüsseln und signieren. */
    fun protect(packet: ByteArray): ByteArray {
        val seq = seqOf(packet)
        // A drop of more than 0x8000 means the 16-bit sequence number wrapped. For example,
        // lastSeq 65535 followed by seq 0 raises roc.
        if (lastSeq >= 0 && seq < lastSeq && lastSeq - seq > 0x8000) roc++
        lastSeq = seq
        // The copy is padded with TAG zero bytes, which the tag then overwrites. The caller's
        // array is left unchanged.
        val out = packet.copyOf(packet.size + TAG)
        // The packet index is roc * 65536 + seq; for example, roc 1 and seq 5 give 65541.
        crypt(out, packet.size, ssrcOf(packet), (roc shl 16) or seq.toLong())
        tag(out, packet.size, roc).copyInto(out, packet.size)
        return out
    }

    /** Prüfen und entschlüsseln; null, wenn die Signatur nicht stimmt. */
    fun unprotect(packet: ByteArray, len: Int): ByteArray? {
        // 12 is the fixed RTP header size.
        if (len < 12 + TAG) return null
        val end = len - TAG
        val seq = seqOf(packet)
        // Den Rollover-Zähler des Absenders schätzen (RFC 3711, Anhang A).
        val v = when {
            lastSeq < 0 -> roc
            // For example, lastSeq 10 and seq 65530: the packet most likely predates the last
            // wrap, so it is given roc - 1.
            lastSeq < 0x8000 && seq - lastSeq > 0x8000 -> roc - 1
            lastSeq >= 0x8000 && lastSeq - 0x8000 > seq -> roc + 1
            else -> roc
        }
        val expected = tag(packet, end, v)
        // The tag is checked before any decryption or state change, using a comparison that does
        // not stop at the first differing byte.
        if (!java.security.MessageDigest.isEqual(expected, packet.copyOfRange(end, len))) return null
        // roc and lastSeq only move forward for packets that carry a valid tag.
        if (v > roc || lastSeq < 0) { roc = v; lastSeq = seq } else if (v == roc && seq > lastSeq) lastSeq = seq
        val out = packet.copyOf(end)
        crypt(out, end, ssrcOf(packet), (v shl 16) or seq.toLong())
        return out
    }

    /** Nutzdaten hinter dem Kopf mit dem Schlüsselstrom zum Paketindex [index] verknüpfen. */
    private fun crypt(buf: ByteArray, end: Int, ssrc: Long, index: Long) {
        val start = headerLength(buf, end)
        if (start >= end) return
        val iv = ByteArray(16)
        sessionSalt.copyInto(iv, 0)
        // IV = salt XOR SSRC in bytes 4..7 XOR index in bytes 8..13. The last two bytes stay zero
        // and serve as the AES block counter.
        for (i in 0 until 4) iv[4 + i] = (iv[4 + i].toInt() xor (ssrc shr (24 - 8 * i)).toInt()).toByte()
        for (i in 0 until 6) iv[8 + i] = (iv[8 + i].toInt() xor (index shr (40 - 8 * i)).toInt()).toByte()
        // The single cipher instance is re-initialised for every packet, so concurrent calls must
        // not interleave.
        synchronized(cipher) {
            cipher.init(Cipher.ENCRYPT_MODE, cipherKey, IvParameterSpec(iv))
            val stream = cipher.doFinal(buf, start, end - start)
            stream.copyInto(buf, start)
        }
    }

    private fun tag(buf: ByteArray, end: Int, roc: Long): ByteArray = synchronized(mac) {
        mac.update(buf, 0, end)
        mac.update(byteArrayOf((roc shr 24).toByte(), (roc shr 16).toByte(), (roc shr 8).toByte(), roc.toByte()))
        // The 20-byte HMAC-SHA1 output is cut to 10 bytes (80 bits).
        mac.doFinal().copyOf(TAG)
    }

    /** Schlüsselableitung mit AES-CM: Salz XOR Label an Byte 7, Index 0. */
    private fun derive(label: Int, size: Int): ByteArray {
        val iv = ByteArray(16)
        masterSalt.copyInto(iv, 0)
        // With index 0, only the label is mixed into the salt.
        iv[7] = (iv[7].toInt() xor label).toByte()
        val c = Cipher.getInstance("AES/CTR/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, master, IvParameterSpec(iv))
        return c.doFinal(ByteArray(size))
    }

    private companion object {
        const val TAG = 10
        const val LABEL_CIPHER = 0
        const val LABEL_AUTH = 1
        const val LABEL_SALT = 2

        fun seqOf(p: ByteArray) = ((p[2].toInt() and 0xff) shl 8) or (p[3].toInt() and 0xff)

        fun ssrcOf(p: ByteArray) = ((p[8].toLong() and 0xff) shl 24) or ((p[9].toLong() and 0xff) shl 16) or
            ((p[10].toLong() and 0xff) shl 8) or (p[11].toLong() and 0xff)

        /** Kopf mit CSRC-Liste und Erweiterung. */
        fun headerLength(p: ByteArray, end: Int): Int {
            var n = 12 + 4 * (p[0].toInt() and 0x0f)
            if (p[0].toInt() and 0x10 != 0 && n + 4 <= end) {
                // The extension length counts 32-bit words, plus 4 bytes for its own header. For
                // example, CC 2 and length 1 give 12 + 8 + 4 + 4 = 28.
                n += 4 + 4 * (((p[n + 2].toInt() and 0xff) shl 8) or (p[n + 3].toInt() and 0xff))
            }
            return n
        }
    }
}
