/*
 * Builds a one-page, one-bit-per-pixel, uncompressed little-endian TIFF in a single buffer and
 * writes it to the file: header, twelve tags, two resolution rationals, then the pixel rows.
 */
package com.obbelia.frittenfax.fax

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Unkomprimiertes Fax-TIFF (eine Seite, 204 dpi breit, [yDpi] hoch); [black] wählt die schwarzen Zeilen. */
internal fun writeFaxTiff(file: File, width: Int, height: Int, yDpi: Int, black: (Int) -> Boolean) {
    val row = width / 8
    val entries = 12
    // The rationals come after the 8-byte header, the 2-byte tag count, twelve 12-byte entries and
    // the 4-byte zero next-directory offset, at 158. The pixels start 16 bytes later, at 174.
    val ratOffset = 8 + 2 + entries * 12 + 4
    val dataOffset = ratOffset + 16
    val b = ByteBuffer.allocate(dataOffset + row * height).order(ByteOrder.LITTLE_ENDIAN)
    b.put('I'.code.toByte()).put('I'.code.toByte()).putShort(42).putInt(8)
    b.putShort(entries.toShort())
    fun entry(tag: Int, type: Int, value: Int) {
        b.putShort(tag.toShort()).putShort(type.toShort()).putInt(1)
        // A SHORT value fills the first two of the four value bytes, and zero pads the rest.
        if (type == 3) b.putShort(value.toShort()).putShort(0) else b.putInt(value)
    }
    entry(256, 4, width); entry(257, 4, height); entry(258, 3, 1); entry(259, 3, 1)
    entry(262, 3, 0); entry(273, 4, dataOffset); entry(277, 3, 1); entry(278, 4, height)
    entry(279, 4, row * height); entry(282, 5, ratOffset); entry(283, 5, ratOffset + 8); entry(296, 3, 2)
    b.putInt(0)
    b.putInt(204).putInt(1).putInt(yDpi).putInt(1)
    for (y in 0 until height) {
        val v: Byte = if (black(y)) -1 else 0
        repeat(row) { b.put(v) }
    }
    file.writeBytes(b.array())
}
