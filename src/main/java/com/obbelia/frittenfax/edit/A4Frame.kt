package com.obbelia.frittenfax.edit

/**
 * Upright A4 rectangle (width : height = 1 : sqrt 2) over a photo, in photo pixels.
 * Corner drags resize it with the opposite corner fixed, keeping the A4 shape; it always stays
 * inside the photo.
 */
data class A4Frame(val left: Float, val top: Float, val width: Float, val height: Float) {
    val right: Float get() = left + width
    val bottom: Float get() = top + height

    /** Handle 1..4 = top-left, top-right, bottom-left, bottom-right, moved by ([dx], [dy]). */
    fun resized(handle: Int, dx: Float, dy: Float, imgW: Float, imgH: Float): A4Frame {
        val fromLeft = handle == 1 || handle == 3
        val fromTop = handle == 1 || handle == 2
        // The opposite corner stays put; the larger of the two drag directions sets the size.
        val anchorX = if (fromLeft) right else left
        val anchorY = if (fromTop) bottom else top
        val byX = width + if (fromLeft) -dx else dx
        val byY = (height + if (fromTop) -dy else dy) * RATIO
        val roomW = if (fromLeft) anchorX else imgW - anchorX
        val roomH = if (fromTop) anchorY else imgH - anchorY
        val w = maxOf(byX, byY).coerceAtMost(minOf(roomW, roomH * RATIO)).coerceAtLeast(MIN_SIZE)
        val h = w / RATIO
        return A4Frame(if (fromLeft) anchorX - w else anchorX, if (fromTop) anchorY - h else anchorY, w, h)
    }

    fun moved(dx: Float, dy: Float, imgW: Float, imgH: Float): A4Frame = copy(
        left = (left + dx).coerceIn(0f, maxOf(0f, imgW - width)),
        top = (top + dy).coerceIn(0f, maxOf(0f, imgH - height)),
    )

    companion object {
        private const val RATIO = 0.7071f
        private const val MIN_SIZE = 40f

        /** The largest A4 frame that fits the photo, less a small margin, centred. */
        fun initial(imgW: Int, imgH: Int): A4Frame {
            val w = minOf(imgW.toFloat(), imgH * RATIO) * 0.9f
            val h = w / RATIO
            return A4Frame((imgW - w) / 2f, (imgH - h) / 2f, w, h)
        }
    }
}
