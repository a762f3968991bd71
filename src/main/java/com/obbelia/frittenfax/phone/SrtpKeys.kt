/*
 * Holds the 16-byte master key and 14-byte master salt for SDES-SRTP and converts them to and from
 * the Base64 inline value of an a=crypto attribute. random() draws all 30 bytes from one shared
 * SecureRandom and splits them, while fromInline() returns null instead of throwing on malformed
 * input. Both paths end in the constructor, whose size check is the rule every instance keeps.
 */
package com.obbelia.frittenfax.phone

import java.security.SecureRandom
import java.util.Base64

/**
 * SDES-SRTP-Schlüsselmaterial für `a=crypto` im SDP:
 * 16 Byte Masterkey, 14 Byte Mastersalt, inline als Base64.
 */
internal class SrtpKeys(
    val masterKey: ByteArray,
    val masterSalt: ByteArray,
) {
    init {
        require(masterKey.size == KEY_BYTES && masterSalt.size == SALT_BYTES) {
            "SRTP key material must be $KEY_BYTES + $SALT_BYTES bytes"
        }
    }

    /** Wert hinter `inline:` im `a=crypto`-Attribut. */
    fun inline(): String = Base64.getEncoder().encodeToString(masterKey + masterSalt)

    /**
     * Masks the key material, so logging an instance never prints key bytes.
     */
    override fun toString(): String = "SrtpKeys(***)"

    companion object {
        private const val KEY_BYTES = 16
        private const val SALT_BYTES = 14

        private val secureRandom = SecureRandom()

        fun random(): SrtpKeys =
            ByteArray(KEY_BYTES + SALT_BYTES).also(secureRandom::nextBytes)
                .let { SrtpKeys(it.copyOfRange(0, KEY_BYTES), it.copyOfRange(KEY_BYTES, it.size)) }

        /** `inline:` plus optionale Anhänge hinter `|`, die wir nicht ausnutzen. */
        fun fromInline(param: String): SrtpKeys? {
            val value = param.trim().removePrefix("inline:").split('|')
            // Accepts at most one suffix after the key, such as a lifetime in "KEY|2^20", and
            // ignores it; a value with both a lifetime and an MKI splits into three parts and
            // yields null.
            if (value.size > 2) return null
            val raw = try {
                Base64.getDecoder().decode(value[0])
            } catch (_: IllegalArgumentException) {
                return null
            }
            // 30 bytes encode to 40 Base64 characters; any other decoded length is rejected.
            if (raw.size != KEY_BYTES + SALT_BYTES) return null
            return SrtpKeys(raw.copyOfRange(0, KEY_BYTES), raw.copyOfRange(KEY_BYTES, raw.size))
        }
    }
}
