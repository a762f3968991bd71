/*
 * Lets the user pick an A4 region of a photo in a Compose dialog and crop to it, and also loads
 * photos from disk and writes a bitmap onto a one-page PDF. The dialog keeps the photo and an
 * A4Frame in remembered state, with the frame in image-pixel coordinates. Each frame it maps those
 * coordinates onto the fitted canvas image using a scale and offsets, and drag gestures map finger
 * movement back by dividing by that scale. loadPhoto and writeA4Pdf stand alone, and both turn any
 * exception into a null result.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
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
import com.obbelia.frittenfax.edit.A4Frame
import java.io.File
import kotlin.math.abs

/**
 * Dialog where the user frames an A4 rectangle over their photo. Hands just the
 * content inside the rectangle (cropped, not warped) to [onConfirm].
 */
@Composable
fun A4PhotoDialog(
    source: Bitmap,
    onConfirm: (Bitmap) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered without a key, so a later different source does not replace it; only the rotate
    // button swaps it.
    var photo by remember { mutableStateOf(source) }
    // Frame edges are in image pixels, not canvas pixels, so they survive layout changes but must
    // be reset whenever the photo's dimensions change.
    var frame by remember { mutableStateOf(A4Frame.initial(source.width, source.height)) }
    val density = LocalDensity.current
    // Pointer positions arrive in pixels, so the touch radius is converted from dp once per
    // composition.
    val handleRadius = with(density) { 32.dp.toPx() }
    val frameColor = MaterialTheme.colorScheme.primary

    // On confirm the frame is clamped into the photo before cropping; for a 1000x800 photo, a
    // frame left of -3.7 truncates to -3 and clamps to 0, and a width of 1010 clamps to 1000, so
    // createBitmap never reads outside the bitmap.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val left = frame.left.toInt().coerceIn(0, photo.width - 1)
                val top = frame.top.toInt().coerceIn(0, photo.height - 1)
                val w = frame.width.toInt().coerceIn(1, photo.width - left)
                val h = frame.height.toInt().coerceIn(1, photo.height - top)
                onConfirm(Bitmap.createBitmap(photo, left, top, w, h))
            }) {
                Text(stringResource(R.string.next))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.retake))
            }
        },
        title = { Text(stringResource(R.string.frame_a4)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    stringResource(R.string.photo_hint),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The fixed 420dp height gives the fitting math below a known box on every screen.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(420.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The image is "fit" (not cropped) into the box; scale and offsets map
                    // image-pixel coordinates to canvas coordinates and back.
                    val boxW = constraints.maxWidth.toFloat()
                    val boxH = constraints.maxHeight.toFloat()
                    // Fit scale is the smaller ratio; a 1000x1200px box and a 3000x4000 photo give
                    // min(0.333, 0.3) = 0.3, drawn 900x1200, offsetX 50, offsetY 0.
                    val scale = minOf(boxW / photo.width, boxH / photo.height)
                    val drawnW = photo.width * scale
                    val drawnH = photo.height * scale
                    val offsetX = (boxW - drawnW) / 2f
                    val offsetY = (boxH - drawnH) / 2f
                    // The gesture coroutine below restarts only when the photo changes, so it
                    // reads scale and offsets through this updated state to see current values
                    // after a relayout.
                    val current by rememberUpdatedState(Triple(scale, offsetX, offsetY))
                    // Keyed on photo, so rotating restarts the gesture detector with the new
                    // bitmap's size.
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(photo) {
                                // 1..4 = corner handles, 5 = whole frame, 0 = nothing
                                var handle = 0
                                // onDragStart decides once per gesture what is being dragged, and
                                // each onDrag then applies the screen delta divided by scale, e.g.
                                // 30px at scale 0.3 moves 100 image pixels.
                                detectDragGestures(
                                    onDragStart = { start ->
                                        val (s, ox, oy) = current
                                        val l = frame.left * s + ox
                                        val t = frame.top * s + oy
                                        val r = ox + frame.right * s
                                        val b = oy + frame.bottom * s
                                        handle = when {
                                            // Corners are tested before the interior, so a touch
                                            // near a corner grabs that corner even though it also
                                            // lies inside the frame; when the frame is tiny, the
                                            // earlier corner in this order wins.
                                            start.near(l, t, handleRadius) -> 1
                                            start.near(r, t, handleRadius) -> 2
                                            start.near(l, b, handleRadius) -> 3
                                            start.near(r, b, handleRadius) -> 4
                                            start.x in l..r && start.y in t..b -> 5
                                            else -> 0
                                        }
                                    },
                                    onDrag = { change, dragAmount ->
                                        change.consume()
                                        val s = current.first
                                        val imgW = photo.width.toFloat()
                                        val imgH = photo.height.toFloat()
                                        if (handle in 1..4) {
                                            // resized gets the handle number and the image size,
                                            // so it knows which corner moves and the bounds to
                                            // respect.
                                            frame = frame.resized(
                                                handle, dragAmount.x / s, dragAmount.y / s,
                                                imgW, imgH,
                                            )
                                        } else if (handle == 5) {
                                            // A drag starting inside the frame but away from
                                            // corners moves the whole frame.
                                            frame = frame.moved(dragAmount.x / s, dragAmount.y / s, imgW, imgH)
                                        }
                                    },
                                )
                            },
                    ) {
                        // Offsets and size are truncated to whole pixels here, while the frame
                        // overlay below uses the unrounded floats.
                        drawImage(
                            photo.asImageBitmap(),
                            dstOffset = IntOffset(offsetX.toInt(), offsetY.toInt()),
                            dstSize = IntSize(drawnW.toInt(), drawnH.toInt()),
                        )

                        // Same image-to-canvas mapping as in onDragStart, so drawn corners line up
                        // with the touch targets.
                        val l = frame.left * scale + offsetX
                        val t = offsetY + frame.top * scale
                        val r = offsetX + frame.right * scale
                        val b = offsetY + frame.bottom * scale

                        // Dim everything outside the frame.
                        val dim = Color.Black.copy(alpha = 0.5f)
                        // The top and bottom strips span the full drawn width, while the left and
                        // right strips cover only the band between t and b, so the four rectangles
                        // never overlap and the dimming stays even.
                        drawRect(dim, Offset(offsetX, offsetY), Size(drawnW, t - offsetY))
                        drawRect(dim, Offset(offsetX, b), Size(drawnW, offsetY + drawnH - b))
                        drawRect(dim, Offset(offsetX, t), Size(l - offsetX, b - t))
                        drawRect(dim, Offset(r, t), Size(offsetX + drawnW - r, b - t))

                        // A 3px outline marks the frame edge over the undimmed area.
                        drawRect(
                            color = frameColor,
                            topLeft = Offset(l, t),
                            size = Size(r - l, b - t),
                            style = Stroke(width = 3f),
                        )

                        // The corner dots are 12px in radius, visibly smaller than the 32dp touch
                        // area around each corner.
                        val corners = listOf(l to t, r to t, l to b, r to b)
                        for ((x, y) in corners) {
                            drawCircle(frameColor, radius = 12f, center = Offset(x, y))
                        }
                    }
                }
                // Rotates 90 degrees clockwise with filtering, then resets the frame, because the
                // old image-pixel coordinates refer to the previous orientation.
                OutlinedButton(onClick = {
                    val matrix = Matrix().apply { postRotate(90f) }
                    val rotated = Bitmap.createBitmap(photo, 0, 0, photo.width, photo.height, matrix, true)
                    photo = rotated
                    frame = A4Frame.initial(rotated.width, rotated.height)
                }) {
                    Icon(Icons.Filled.Refresh, contentDescription = null)
                    Text(stringResource(R.string.rotate_photo))
                }
            }
        },
    )
}

/**
 * The hit test is a square of side 2*radius around the point, not a circle, and it excludes the
 * exact border.
 */
private fun Offset.near(x: Float, y: Float, radius: Float): Boolean =
    abs(this.x - x) < radius && abs(this.y - y) < radius

/**
 * Loads a photo from disk with enough downsampling to keep at least [maxEdge] px
 * on its longer edge, then rotates it according to its EXIF Orientation tag so
 * the bitmap matches what the user sees in the gallery/camera preview.
 *
 * Throws nothing; returns null if the file isn't a readable image.
 */
fun loadPhoto(file: File, maxEdge: Int = 3000): Bitmap? = runCatching {
    // This first pass reads only the dimensions, without allocating pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    // This return leaves loadPhoto with null, since runCatching is inline.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    // Doubles the sample size while halving again would still keep maxEdge; for 8000x6000 with
    // maxEdge 3000, 8000/2 = 4000 ≥ 3000 gives sample 2, then 8000/4 = 2000 < 3000 stops, giving a
    // 4000px long edge.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxEdge) {
        sample *= 2
    }
    val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: return null

    // A missing Orientation tag falls back to normal, which leads to no rotation.
    val orientation = androidx.exifinterface.media.ExifInterface(file.path)
        .getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL)
    // Only the three pure rotations are handled; mirrored or transposed orientations map to 0 and
    // are left as decoded.
    val degrees = when (orientation) {
        android.media.ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        android.media.ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        android.media.ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    if (degrees == 0f) {
        bitmap
    } else {
        val matrix = Matrix().apply { postRotate(degrees) }
        // Swapping width and height for 90 and 270 degrees follows from the matrix; filter=true
        // smooths the resampling.
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}.getOrNull()

/**
 * Writes [page] onto a single A4 page (595x842pt; wider pages are scaled to
 * 1654x2339px first) of a PDF under the cache. Returns its file, or null on failure.
 */
fun writeA4Pdf(context: Context, page: Bitmap): File? = runCatching {
    // A page at most 1654px wide is used as is; a wider one becomes exactly 1654x2339 whatever its
    // aspect ratio.
    val scaled = if (page.width <= 1654) page else Bitmap.createScaledBitmap(page, 1654, 2339, true)
    val dir = File(context.cacheDir, "foto").apply { mkdirs() }
    // nanoTime gives each call its own file name within the cache subfolder.
    val file = File(dir, "a4_${System.nanoTime()}.pdf")
    val document = PdfDocument()
    // close runs even if writing throws; the exception then reaches runCatching and the caller
    // gets null.
    try {
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        val pdfPage = document.startPage(pageInfo)
        // White fill under the bitmap so transparent pixels show as paper, not as the viewer's
        // background.
        pdfPage.canvas.drawColor(android.graphics.Color.WHITE)
        // A null source rect stretches the whole bitmap to fill the 595x842-point page, and
        // FILTER_BITMAP_FLAG smooths that scaling.
        pdfPage.canvas.drawBitmap(scaled, null, Rect(0, 0, 595, 842), Paint(Paint.FILTER_BITMAP_FLAG))
        document.finishPage(pdfPage)
        file.outputStream().use { document.writeTo(it) }
    } finally {
        document.close()
    }
    // Reached only if the page was written without an exception.
    file
}.getOrNull()
