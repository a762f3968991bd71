package com.obbelia.frittenfax.scan

/** Gray values 0..255, row by row. */
class GrayImage(val width: Int, val height: Int, val pixels: IntArray) {
    operator fun get(x: Int, y: Int): Int = pixels[y * width + x]

    companion object {
        fun fromArgb(argb: IntArray, width: Int, height: Int): GrayImage =
            GrayImage(width, height, IntArray(width * height) { gray(argb[it]) })

        /** Luma of an ARGB pixel (ITU-R BT.601 weights). */
        internal fun gray(c: Int): Int =
            ((c shr 16 and 0xff) * 299 + (c shr 8 and 0xff) * 587 + (c and 0xff) * 114) / 1000
    }
}
