package com.obbelia.frittenfax.capi

/**
 * A CAPI telegram: the fixed 8-byte header plus the remaining parameter
 * bytes ([raw] keeps the whole telegram including the header).
 * All multi-byte header fields are little-endian.
 */
class CapiMessage(val raw: ByteArray) {
    init {
        // Eight bytes cover every header getter, but reads past offset 7 are not checked here.
        require(raw.size >= 8) { "CAPI message too short (${raw.size} bytes)" }
    }

    val length: Int get() = u16(0)
    val applId: Int get() = u16(2)
    val command: Int get() = u8(4)
    val subCommand: Int get() = u8(5)
    val msgNo: Int get() = u16(6)

    fun u8(i: Int): Int = raw[i].toInt() and 0xFF
    /**
     * Little-endian: bytes 0x34, 0x12 at i give 0x1234.
     */
    fun u16(i: Int): Int = u8(i) or (u8(i + 1) shl 8)
    /**
     * The low word comes from i and the high word from i + 2, widened to Long so the shift cannot
     * go negative.
     */
    fun u32(i: Int): Long = (u16(i).toLong()) or (u16(i + 2).toLong() shl 16)

    fun isA(cmd: Int, sub: Int) = command == cmd && subCommand == sub

    override fun toString() =
        "CapiMessage(cmd=%02X/%02X, msgNo=%d, %d Bytes)".format(command, subCommand, msgNo, raw.size)
}
