/*
 * Shows a picked bitmap fitted into a 360dp-high box with a draggable crop rectangle, and passes
 * the chosen region to CoverLogo.crop when the user confirms. The rectangle is state kept in
 * bitmap pixels. Each frame maps it to canvas pixels through one scale and a centring offset, and
 * the drag handler divides the drag back by the same scale. Rotating replaces the bitmap and
 * resets the rectangle to cover it, and the pointer handler restarts because it is keyed on the
 * bitmap.
 */
package com.obbelia.frittenfax.ui

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.CoverLogo

import kotlin.math.abs
import kotlin.math.min

/**
 * Crop dialog: pick a region on the picked logo with four drag
 * handles, then confirm — the result flows through [CoverLogo.crop].
 */
@Composable
fun LogoCropDialog(source: Bitmap, onConfirm: (Bitmap) -> Unit, onDismiss: () -> Unit) {
    // Mutable so the dialog can rotate the bitmap in place before cropping.
    var bitmap by remember { mutableStateOf(source) }
    // Crop rectangle in bitmap coordinates.
    var rect by remember { mutableStateOf(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())) }
    // Half-width of the square touch area around each corner, in pixels; it is larger than the
    // 10px circles drawn there.
    val handleRadiusPx = with(LocalDensity.current) { 28.dp.toPx() }
    val accent = MaterialTheme.colorScheme.primary
    // Smallest crop edge, in bitmap pixels.
    val minEdge = 24f

    // If CoverLogo.crop returns null, onConfirm is not called and the dialog stays open.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                CoverLogo.crop(bitmap, rect)?.let(onConfirm)
            }) { Text(stringResource(R.string.logo_crop_apply)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.logo_crop_cancel)) }
        },
        title = { Text(stringResource(R.string.logo_crop_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(R.string.logo_crop_hint),
                    style = MaterialTheme.typography.bodySmall
                )

                // BoxWithConstraints exposes the measured pixel size, which the fit calculation
                // below needs.
                androidx.compose.foundation.layout.BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(360.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Map bitmap space onto the canvas, fit inside and centred.
                    val viewW = constraints.maxWidth.toFloat()
                    val viewH = constraints.maxHeight.toFloat()
                    // Uniform fit scale. Example: a 300x360 px box and a 600x400 bitmap give
                    // min(0.5, 0.9) = 0.5, so the image is drawn at 300x200.
                    val scale = min(viewW / bitmap.width, viewH / bitmap.height)
                    val drawW = bitmap.width * scale
                    val drawH = bitmap.height * scale
                    // Centring offsets; for the example, ox = 0 and oy = (360 - 200) / 2 = 80.
                    val ox = (viewW - drawW) / 2f
                    val oy = (viewH - drawH) / 2f
                    // scale, ox, oy as seen by the gesture handler
                    val current by rememberUpdatedState(Triple(scale, ox, oy))

                    // The canvas takes the full box, so pointer positions share the coordinate
                    // space of ox, oy and the drawn rect.
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(bitmap) {
                                // 1=top-left, 2=top-right, 3=bottom-left, 4=bottom-right handle, 5=body, 0=none.
                                var grabbed = 0
                                // onDragStart decides once per gesture what is held, and every
                                // onDrag event then applies its delta to that part.
                                detectDragGestures(
                                    onDragStart = { p ->
                                        val (s, x0, y0) = current
                                        val l = x0 + rect.left * s
                                        val t = y0 + rect.top * s
                                        val r = x0 + rect.right * s
                                        val b = y0 + rect.bottom * s
                                        fun near(cx: Float, cy: Float) =
                                            abs(p.x - cx) < handleRadiusPx && abs(p.y - cy) < handleRadiusPx
                                        grabbed = when {
                                            // Corners are tested before the body and in this
                                            // order, so when a small rect makes corner areas
                                            // overlap, top-left wins, then top-right, then
                                            // bottom-left.
                                            near(l, t) -> 1
                                            near(r, t) -> 2
                                            near(l, b) -> 3
                                            near(r, b) -> 4
                                            // A press inside the rect but away from every corner
                                            // moves the whole rect; a press outside it leaves
                                            // grabbed at 0 and the drag is ignored.
                                            p.x in l..r && p.y in t..b -> 5
                                            else -> 0
                                        }
                                    },
                                    onDrag = { change, drag ->
                                        change.consume()
                                        val s = current.first
                                        val dx = drag.x / s
                                        val dy = drag.y / s
                                        val r = RectF(rect)
                                        val bw = bitmap.width.toFloat()
                                        val bh = bitmap.height.toFloat()
                                        when (grabbed) {
                                            // Each corner moves only its two edges; the opposite
                                            // edges are clamped against below.
                                            1 -> { r.left += dx; r.top += dy }
                                            2 -> { r.right += dx; r.top += dy }
                                            3 -> { r.left += dx; r.bottom += dy }
                                            4 -> { r.right += dx; r.bottom += dy }
                                            5 -> {
                                                // The shift is limited so the rect stays inside the
                                                // bitmap. Example: left 10, right 590 and width 600
                                                // allow dx only in -10..10, so the rect keeps its
                                                // size at the border.
                                                r.offset(dx.coerceIn(-rect.left, bw - rect.right),
                                                    dy.coerceIn(-rect.top, bh - rect.bottom))
                                            }
                                            else -> return@detectDragGestures
                                        }
                                        // Keep the rect inside bounds and above a
                                        // minimum size (24 bitmap px). A dragged corner stops at
                                        // the edges it doesn't move, which stay where they were.
                                        val fixed = if (grabbed == 5) r else rect
                                        r.left = r.left.coerceIn(0f, fixed.right - minEdge)
                                        r.top = r.top.coerceIn(0f, fixed.bottom - minEdge)
                                        r.right = r.right.coerceIn(fixed.left + minEdge, bw)
                                        r.bottom = r.bottom.coerceIn(fixed.top + minEdge, bh)
                                        rect = r
                                    }
                                )
                            }
                    ) {
                        // Image.
                        drawImage(bitmap.asImageBitmap(),
                            dstOffset = IntOffset(ox.toInt(), oy.toInt()),
                            dstSize = IntSize(drawW.toInt(), drawH.toInt()))

                        // Dim outside the crop and draw the rect outline.
                        val left = ox + rect.left * scale
                        // Rect edges go from bitmap to canvas space as ox + value * scale, the
                        // inverse of the division by s in onDrag.
                        val top = oy + rect.top * scale
                        val right = ox + rect.right * scale
                        val bottom = oy + rect.bottom * scale
                        val dim = Color.Black.copy(alpha = 0.45f)
                        // The top and bottom dim bands span the full image width. The two side
                        // strips below fill only the height between them, so no area is darkened
                        // twice.
                        drawRect(dim, Offset(ox, oy), Size(drawW, top - oy))
                        drawRect(dim, Offset(ox, bottom), Size(drawW, oy + drawH - bottom))
                        // Left strip, from the image edge to the crop's left side; the next call
                        // draws the matching strip on the right.
                        drawRect(dim, Offset(ox, top), Size(left - ox, bottom - top))
                        drawRect(dim, Offset(right, top), Size(ox + drawW - right, bottom - top))
                        drawRect(accent, Offset(left, top), Size(right - left, bottom - top),
                            style = Stroke(width = 3f))
                        // Corner dots mark where the touch areas tested in onDragStart are
                        // centred.
                        listOf(
                            left to top, right to top,
                            left to bottom, right to bottom
                        ).forEach { (x, y) -> drawCircle(accent, radius = 10f, center = Offset(x, y)) }
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rotates 90 degrees with filtering into a new bitmap. Old rect coordinates do
                    // not fit the swapped width and height, so the rect is reset to cover the
                    // whole result.
                    OutlinedButton(onClick = {
                        val m = Matrix().apply { postRotate(90f) }
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
                        rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
                    }) { Text(androidx.compose.ui.res.stringResource(
                        R.string.logo_crop_rotate)) }
                    // Reset selects the whole current bitmap again and keeps any rotation already
                    // applied.
                    OutlinedButton(onClick = {
                        rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
                    }) { Text(androidx.compose.ui.res.stringResource(
                        R.string.logo_crop_reset)) }
                }
            }
        }
    )
}
