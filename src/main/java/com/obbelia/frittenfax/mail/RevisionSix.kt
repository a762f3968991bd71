package com.obbelia.frittenfax.mail

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Das `/Encrypt`-Wörterbuch der PDF-Standardsicherheit Revision 6
 * (AES-256, ISO 32000-2, 7.6.4.4): U/UE/O/OE/Perms für ein Kennwort, das als
 * Benutzer- und Besitzerkennwort dient.
 */
object RevisionSix {

    /** Alle Rechte (Bits 3–12 gesetzt, die reservierten unteren zwei frei). */
    private const val PERMISSIONS = -4

    fun dictionary(password: String, fileKey: ByteArray, random: SecureRandom): String {
        val pw = password.toByteArray(Charsets.UTF_8).let { if (it.size > 127) it.copyOf(127) else it }
        val uSalts = ByteArray(16).also(random::nextBytes)
        val u = hash(pw, uSalts.copyOfRange(0, 8), ByteArray(0)) + uSalts
        val ue = aesNoPad(hash(pw, uSalts.copyOfRange(8, 16), ByteArray(0)), fileKey)
        val oSalts = ByteArray(16).also(random::nextBytes)
        val o = hash(pw, oSalts.copyOfRange(0, 8), u) + oSalts
        val oe = aesNoPad(hash(pw, oSalts.copyOfRange(8, 16), u), fileKey)
        val perms = ByteArray(16).also(random::nextBytes)
        for (i in 0 until 4) perms[i] = (PERMISSIONS shr (8 * i)).toByte()
        for (i in 4 until 8) perms[i] = 0xFF.toByte()
        perms[8] = 'T'.code.toByte()
        perms[9] = 'a'.code.toByte(); perms[10] = 'd'.code.toByte(); perms[11] = 'b'.code.toByte()
        val permsEnc = Cipher.getInstance("AES/ECB/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(fileKey, "AES"))
            doFinal(perms)
        }
        return "<< /Filter /Standard /V 5 /R 6 /Length 256" +
            " /CF << /StdCF << /AuthEvent /DocOpen /CFM /AESV3 /Length 32 >> >>" +
            " /StmF /StdCF /StrF /StdCF /P $PERMISSIONS" +
            " /U <${hex(u)}> /UE <${hex(ue)}> /O <${hex(o)}> /OE <${hex(oe)}> /Perms <${hex(permsEnc)}>" +
            " /EncryptMetadata true >>"
    }

    /** Hash-Algorithmus 2.B. */
    private fun hash(pw: ByteArray, salt: ByteArray, udata: ByteArray): ByteArray {
        var k = MessageDigest.getInstance("SHA-256").digest(pw + salt + udata)
        var round = 0
        while (true) {
            val k1 = (pw + k + udata).let { block -> ByteArray(block.size * 64) { block[it % block.size] } }
            val e = Cipher.getInstance("AES/CBC/NoPadding").run {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(k.copyOfRange(0, 16), "AES"), IvParameterSpec(k.copyOfRange(16, 32)))
                doFinal(k1)
            }
            val alg = when (BigInteger(1, e.copyOfRange(0, 16)).mod(BigInteger.valueOf(3)).toInt()) {
                0 -> "SHA-256"
                1 -> "SHA-384"
                else -> "SHA-512"
            }
            k = MessageDigest.getInstance(alg).digest(e)
            round++
            if (round >= 64 && (e.last().toInt() and 0xff) <= round - 32) break
        }
        return k.copyOf(32)
    }

    private fun aesNoPad(key: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16)))
            doFinal(data)
        }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}
