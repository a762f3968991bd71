/*
 * Lets the user drag one corner of a Quad drawn over a bitmap that is shown at offset (offX, offY)
 * and at factor scale. A gesture grabs the corner nearest the touch and stores its index in
 * dragging, or -1 if no corner is close enough. Each move is converted back to image pixels and
 * clamped to the bitmap. The new shape is kept and passed to onChange only while the quad stays
 * convex.
 */
package com.obbelia.frittenfax.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.obbelia.frittenfax.scan.Pt
import com.obbelia.frittenfax.scan.Quad
import kotlin.math.hypot

/** Maps an image point to its position on screen. */
private fun Pt.toScreen(offX: Float, scale: Float, offY: Float): Offset =
    Offset((offX + x * scale).toFloat(), (offY + y * scale).toFloat())

/** Drag of the four corner handles of the photo-adjust screen. */
private class CornerDragHandler(
    private val current: MutableState<Quad>,
    private val handle: Float,
    private val offX: Float,
    private val scale: Float,
    private val offY: Float,
    private val dragging: MutableIntState,
    private val bitmap: Bitmap,
    private val onChange: (Quad) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Working copy for one gesture: accepted moves update it directly, so each delta builds on
        // the last accepted shape, and current is re-read at every drag start.
        var quad = current.value
        // A corner is grabbed only within 1.6 handle sizes of the touch. With handle 20, a start
        // 30 screen pixels away grabs it, while one 35 pixels away sets -1 and the gesture's moves
        // are ignored.
        detectDragGestures(
            onDragStart = { startOffset ->
                quad = current.value
                val screens = quad.points.map { it.toScreen(offX, scale, offY) }
                val nearest = screens.indices.minBy { i ->
                    val sc = screens[i]
                    hypot(
                        (sc.x - startOffset.x).toDouble(),
                        (sc.y - startOffset.y).toDouble(),
                    )
                }
                val sc = screens[nearest]
                val dist = hypot(
                    (sc.x - startOffset.x).toDouble(),
                    (sc.y - startOffset.y).toDouble(),
                )
                dragging.intValue = if (dist < handle * 1.6) nearest else -1
            },
            onDragEnd = { dragging.intValue = -1 },
            onDragCancel = { dragging.intValue = -1 },
            onDrag = { change, dragAmount ->
                val idx = dragging.intValue
                if (idx < 0) return@detectDragGestures
                change.consume()
                val p = quad.points[idx]
                val np = Pt(
                    (p.x + dragAmount.x / scale).coerceIn(0.0, bitmap.width.toDouble()),
                    (p.y + dragAmount.y / scale).coerceIn(0.0, bitmap.height.toDouble()),
                )
                val updated = quad.with(idx, np)
                if (updated.isConvex()) {
                    // A move that would make the quad non-convex is dropped, so the corner stays
                    // at its last valid spot. Deltas are divided by scale, so at scale 0.5 a
                    // 10-pixel drag moves 20 image pixels.
                    quad = updated
                    onChange(updated)
                }
            },
        )
    }
}
