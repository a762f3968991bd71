/*
 * Converts between 16-bit linear PCM samples and 8-bit G.711 A-law or µ-law bytes. Decoding reads
 * 256-entry tables filled once when the object initialises, while encoding computes each byte from
 * its segment. encode and decode treat any law other than PT_PCMU as A-law, and can bit-reverse
 * every byte.
 */
package com.obbelia.frittenfax.phone

/** ITU-T G.711 (A-law + µ-law) per Tabelle. */
object G711 {
    const val PT_PCMU = 0
    const val PT_PCMA = 8

    /** Bitumkehr je Byte. Ist selbstinvers (reverse(reverse(x)) == x). */
    private val reverseTable = ByteArray(256) { b ->
        var r = 0
        // Bit i moves to bit 7−i, so 0x01 becomes 0x80.
        for (i in 0 until 8) if (b and (1 shl i) != 0) r = r or (1 shl (7 - i))
        r.toByte()
    }
    fun reverse(b: Byte): Byte = reverseTable[b.toInt() and 0xff]

    /** Vorberechnete Dekodier-Tabellen. */
    private val alawToPcm = ShortArray(256) { alawDecode(it).toShort() }
    private val ulawToPcm = ShortArray(256) { ulawDecode(it).toShort() }

    // === A-law ===
    fun alawToLinear(b: Byte): Short = alawToPcm[b.toInt() and 0xff]

    fun linearToAlaw(s: Short): Byte {
        var v = s.toInt()
        var mask = 0xd5
        // Using −v−1 keeps −32768 in range; −1 and 0 both get magnitude 0, encoding to 0x55 and
        // 0xD5.
        if (v < 0) { v = -v - 1; mask = 0x55 }
        v = v shr 3
        val seg = segment(v, SEG_A)
        // Segment 8 means v is beyond every bound, so the magnitude saturates at 0x7F.
        val aval = if (seg >= 8) 0x7f
        else (seg shl 4) or ((if (seg < 2) (v shr 1) else (v shr seg)) and 0x0f)
        return (aval xor mask).toByte()
    }

    private fun alawDecode(i: Int): Int {
        val b = i xor 0x55
        var t = (b and 0x0f) shl 4
        val seg = (b and 0x70) shr 4
        // Adds half a step so the output sits mid-interval: 0xD5 gives b=0x80, t=8, hence +8.
        t = when (seg) { 0 -> t + 8; 1 -> t + 0x108; else -> (t + 0x108) shl (seg - 1) }
        return if (b and 0x80 != 0) t else -t
    }

    // === µ-law ===
    private const val BIAS = 0x84
    private const val CLIP = 8159

    fun ulawToLinear(b: Byte): Short = ulawToPcm[b.toInt() and 0xff]

    fun linearToUlaw(s: Short): Byte {
        var v = s.toInt() shr 2
        var mask = 0xff
        if (v < 0) { v = -v; mask = 0x7f }
        // Magnitudes above CLIP saturate; adding BIAS/4 turns 0 into 33, which is segment 0 and
        // encodes to 0xFF.
        if (v > CLIP) v = CLIP
        v += BIAS shr 2
        val seg = segment(v, SEG_U)
        val uval = if (seg >= 8) 0x7f else (seg shl 4) or ((v shr (seg + 1)) and 0x0f)
        return (uval xor mask).toByte()
    }

    private fun ulawDecode(i: Int): Int {
        val b = i.inv() and 0xff
        var t = (((b and 0x0f) shl 3) + BIAS) shl ((b and 0x70) shr 4)
        // Bit 7 set in the inverted byte means negative; 0xFF decodes to 132−132 = 0.
        return if (b and 0x80 != 0) BIAS - t else t - BIAS
    }

    private val SEG_A = intArrayOf(0x1f, 0x3f, 0x7f, 0xff, 0x1ff, 0x3ff, 0x7ff, 0xfff)
    private val SEG_U = intArrayOf(0x3f, 0x7f, 0xff, 0x1ff, 0x3ff, 0x7ff, 0xfff, 0x1fff)
    private fun segment(v: Int, table: IntArray): Int {
        // Returns the first segment whose upper bound is at least v, or the table size when v
        // exceeds every bound.
        for (i in table.indices) if (v <= table[i]) return i
        return table.size
    }

    /** Codec per [law] (PT_PCMU/PT_PCMA); [reversed] kehrt die Bitfolge je Byte um. */
    fun encode(pcm: ShortArray, n: Int = pcm.size, law: Int = PT_PCMA, reversed: Boolean = false): ByteArray =
        ByteArray(n) {
            val b = if (law == PT_PCMU) linearToUlaw(pcm[it]) else linearToAlaw(pcm[it])
            if (reversed) reverse(b) else b
        }

    fun decode(data: ByteArray, offset: Int = 0, len: Int = data.size - offset,
               law: Int = PT_PCMA, reversed: Boolean = false): ShortArray =
        ShortArray(len) {
            val b = data[offset + it].let { x -> if (reversed) reverse(x) else x }
            if (law == PT_PCMU) ulawToLinear(b) else alawToLinear(b)
        }
}
