package com.obbelia.frittenfax.edit

enum class MarkType { TEXT, STAMP, CHECK, CROSS, SIGNATURE, INK, REDACT }

/**
 * A mark on a page. Position and size are fractions of the page as shown (rotation applied);
 * [inkPoints] are x, y pairs in 0..1 of the mark's own box.
 */
data class Mark(
    val type: MarkType,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
    val text: String = "",
    val signatureId: String? = null,
    val inkPoints: List<Float> = emptyList(),
) {
    fun contains(px: Float, py: Float, margin: Float): Boolean =
        px >= x - margin && px <= x + w + margin && py >= y - margin && py <= y + h + margin

    /** Moved to ([nx], [ny]) and kept wholly on the page. */
    fun moveTo(nx: Float, ny: Float): Mark = copy(
        x = nx.coerceIn(0f, (1f - w).coerceAtLeast(0f)),
        y = ny.coerceIn(0f, (1f - h).coerceAtLeast(0f)),
    )

    /** Text and stamps carry editable text. */
    fun isTextLike(): Boolean = type == MarkType.TEXT || type == MarkType.STAMP
}

/** One page of the edited document: source page [src], turned by [rot] degrees clockwise. */
data class EditPage(
    val src: Int,
    val rot: Int = 0,
    val marks: List<Mark> = emptyList(),
    val deleted: Boolean = false,
)
