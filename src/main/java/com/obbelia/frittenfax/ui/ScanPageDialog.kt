/*
 * Shows a full-screen dialog for correcting a captured page: a background coroutine detects four
 * corners on the current bitmap, CornerEditor lets the user drag them in image coordinates, and
 * accept runs straighten off the UI thread and hands the result to onPage. Rotating replaces the
 * current bitmap, which restarts detection and discards hand-placed corners. The top-level helpers
 * handle input and output around the dialog: loadImage decodes a downsampled, EXIF-rotated bitmap,
 * saveScanPage writes accepted pages as JPEG files under the cache directory, and writeScanPdf
 * places those files centred on A4 PDF pages.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.scan.DocumentScan
import com.obbelia.frittenfax.scan.GrayImage
import com.obbelia.frittenfax.scan.Pt
import com.obbelia.frittenfax.scan.Quad

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Korrektur einer frisch erfassten Seite: die automatische Erkennung schlägt
 * die vier Ecken vor, von Hand lassen sie sich nachziehen.
 */
@Composable
fun ScanPageDialog(
    source: Bitmap,
    pagesBefore: Int,
    onPage: (page: Bitmap, more: Boolean) -> Unit,
    onCancel: () -> Unit,
) {
    // Holds the bitmap being edited; it starts as source, and each rotation assigns a new bitmap
    // here, which is the key that restarts the LaunchedEffect below.
    var current by remember { mutableStateOf(source) }
    // A null quad means detection is still running: the editor shows a spinner and both accept
    // buttons stay disabled.
    var quad by remember { mutableStateOf<Quad?>(null) }
    // Starts true so the hint line is not coloured as a warning before the first detection
    // finishes.
    var found by remember { mutableStateOf(true) }
    // Fotomodus: nur entzerren, ohne Nachbearbeitung
    var photoMode by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // die Erkennung läuft nicht auf dem UI-Thread
    LaunchedEffect(current) {
        // Cleared first so corners from the previous orientation are never shown or accepted while
        // the rotated bitmap is being analysed.
        quad = null
        val bmp = current
        val detected = withContext(Dispatchers.Default) { detectSheet(bmp) }
        found = detected != null
        // When detection finds nothing, the fallback from Quad.inset is used and found turns
        // false, which switches the hint to the amber not-found text; both cases pass through
        // clamped with the bitmap size.
        quad = (detected ?: Quad.inset(bmp.width, bmp.height)).clamped(bmp.width, bmp.height)
    }

    // Seite entzerren und übergeben; more = es folgt noch eine Seite
    fun accept(more: Boolean) {
        val q = quad ?: return
        // The busy guard stops a second tap from launching a second straighten while one is
        // running.
        if (busy) return
        busy = true
        val bmp = current
        scope.launch {
            val result = withContext(Dispatchers.Default) {
                // Any exception from straighten becomes null, so busy is cleared and onPage is not
                // called; the dialog stays open with no message.
                runCatching { straighten(bmp, q, photoMode) }.getOrNull()
            }
            busy = false
            if (result != null) onPage(result, more)
        }
    }

    // usePlatformDefaultWidth = false lets the Surface below fill the whole screen instead of the
    // default dialog width.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF15171C)) {
            Column(
                Modifier.fillMaxSize().systemBarsPadding().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Suffix only when pages were already captured; with pagesBefore = 2 the title
                // names page 3.
                val seite = if (pagesBefore > 0)
                    " · " + stringResource(R.string.scan_page_n, pagesBefore + 1) else ""
                Text(stringResource(R.string.scan_edit_title) + seite,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium)
                Text(
                    when {
                        // Order matters: while quad is null the detecting text wins over both the
                        // hint and the not-found text.
                        quad == null -> stringResource(R.string.scan_edit_detecting)
                        found -> stringResource(R.string.scan_edit_hint)
                        else -> stringResource(R.string.scan_edit_not_found)
                    },
                    color = if (found || quad == null) Color(0xCCFFFFFF) else Color(0xFFFFC107),
                    style = MaterialTheme.typography.bodySmall,
                )

                // weight(1f) gives the editor all height left after the texts and the two button
                // rows.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    val q = quad
                    if (q != null) {
                        CornerEditor(
                            bitmap = current,
                            quad = q,
                            onChange = { quad = it },
                        )
                    } else {
                        CircularProgressIndicator()
                    }
                    // Drawn after the editor inside the same Box, so the dimmed overlay covers the
                    // corners while straightening runs.
                    if (busy) {
                        Box(
                            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                CircularProgressIndicator()
                                Text(stringResource(R.string.scan_working), color = Color.White)
                            }
                        }
                    }
                }

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FilledTonalButton(
                        onClick = {
                            val bmp = current
                            val matrix = Matrix().apply { postRotate(90f) }
                            current = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
                        },
                        enabled = !busy,
                    ) { Text(stringResource(R.string.scan_rotate)) }
                    Spacer(Modifier.weight(1f))
                    FaxFilterChip(selected = !photoMode, onClick = { photoMode = false },
                        label = { Text(stringResource(R.string.scan_mode_doc)) },
                        labelColor = Color.White)
                    FaxFilterChip(selected = photoMode, onClick = { photoMode = true },
                        label = { Text(stringResource(R.string.scan_mode_photo)) },
                        labelColor = Color.White)
                }

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    OutlinedButton(onClick = onCancel, enabled = !busy) {
                        Text(stringResource(R.string.cancel))
                    }
                    Spacer(Modifier.weight(1f))
                    // Add page passes more = true; the main button passes false to end the
                    // capture.
                    FilledTonalButton(
                        onClick = { accept(true) },
                        enabled = quad != null && !busy,
                    ) { Text(stringResource(R.string.scan_page_add)) }
                    Button(
                        onClick = { accept(false) },
                        enabled = quad != null && !busy,
                    ) {
                        // The count includes this page, so with pagesBefore = 2 the label shows 3.
                        Text(
                            if (pagesBefore > 0)
                                stringResource(R.string.scan_done_count, pagesBefore + 1)
                            else stringResource(R.string.scan_done)
                        )
                    }
                }
            }
        }
    }
}

/** Die vier Ecken über dem Bild; zum Verschieben liegt man auf der Ecke.
 *  Punkte und Zieh-Logik in Bildkoordinaten; gemalt wird in Bildschirm-px,
 *  umgerechnet über den skalierten Kasten. */
@Composable
private fun CornerEditor(bitmap: Bitmap, quad: Quad, onChange: (Quad) -> Unit) {
    // Keyed on bitmap so the ImageBitmap is converted again only after a rotation, not on every
    // corner move.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    val density = LocalDensity.current
    // Hit radius around a corner, in screen pixels.
    val grab = with(density) { 36.dp.toPx() }  // Treffbereich um eine Ecke
    val loupe = with(density) { 56.dp.toPx() }  // Radius der Lupe
    val accent = MaterialTheme.colorScheme.primary
    // Index of the corner being dragged, or -1 when none is; it also enlarges that corner's dot
    // and shows the loupe.
    var dragging by remember { mutableIntStateOf(-1) }
    // The pointerInput block restarts only when bitmap or scale change, so it reads the latest
    // quad through this state; otherwise each drag step would be applied to the quad from when the
    // gesture started.
    val current by rememberUpdatedState(quad)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val boxW = constraints.maxWidth.toFloat()
        val boxH = constraints.maxHeight.toFloat()
        // Fit-inside scale; e.g. a 1080x1600 box and a 2000x3000 bitmap give min(0.54, 0.533) =
        // 0.533, a 1066x1600 image, offX about 7 and offY 0.
        val scale = minOf(boxW / bitmap.width, boxH / bitmap.height)
        val drawW = bitmap.width * scale
        val drawH = bitmap.height * scale
        val offX = (boxW - drawW) / 2f
        val offY = (boxH - drawH) / 2f

        fun toScreen(pt: Pt) =
            Offset(offX + pt.x.toFloat() * scale, offY + pt.y.toFloat() * scale)

        Canvas(
            Modifier.fillMaxSize().pointerInput(bitmap, scale) {
                detectDragGestures(
                    onDragStart = { offset ->
                        dragging = current.points.indexOfFirst { pt ->
                            (offset - toScreen(pt)).getDistance() <= grab
                        }
                    },
                    onDragEnd = { dragging = -1 },
                    onDragCancel = { dragging = -1 },
                    onDrag = { change, drag ->
                        val index = dragging
                        if (index >= 0) {
                            change.consume()
                            // Screen movement is divided by scale to get image pixels; at scale
                            // 0.5 a 10 px drag moves the corner 20 image pixels.
                            val next = current.points.mapIndexed { k, pt ->
                                if (k != index) pt
                                else Pt(pt.x + drag.x / scale, pt.y + drag.y / scale)
                            }
                            onChange(Quad(next[0], next[1], next[2], next[3])
                                .clamped(bitmap.width, bitmap.height))
                        }
                    },
                )
            }
        ) {
            // Draws the bitmap into the fitted rectangle computed above, with offsets and size
            // truncated to whole pixels.
            drawImage(image, dstOffset = androidx.compose.ui.unit.IntOffset(offX.toInt(), offY.toInt()),
                dstSize = androidx.compose.ui.unit.IntSize(drawW.toInt(), drawH.toInt()))

            // Uses the quad passed in for this composition, which is the same value the drag
            // handler reads through current.
            val screen = quad.points.map { toScreen(it) }
            val path = androidx.compose.ui.graphics.Path().apply {
                moveTo(screen[0].x, screen[0].y)
                for (i in 1..3) lineTo(screen[i].x, screen[i].y)
                close()
            }
            drawPath(path, accent.copy(alpha = 0.18f))
            drawPath(path, accent, style = androidx.compose.ui.graphics.drawscope.Stroke(4f))
            for ((i, s) in screen.withIndex()) {
                // A white disc under a smaller accent dot; the dragged corner's dot grows from 11
                // to 14 px.
                drawCircle(Color.White, 18f, s)
                drawCircle(accent, if (i == dragging) 14f else 11f, s)
            }

            // Lupe: vergrößerter Ausschnitt um die gezogene Ecke, auf der
            // dem Finger abgewandten Seite
            val i = dragging
            if (i >= 0) {
                // The loupe sits at the top, on the half of the canvas away from the dragged
                // corner, 8 px from the edge.
                val side = if (screen[i].x < size.width / 2f) size.width - loupe - 8f else loupe + 8f
                val centre = Offset(side, loupe + 8f)
                val disc = androidx.compose.ui.graphics.Path().apply {
                    addOval(androidx.compose.ui.geometry.Rect(centre, loupe))
                }
                clipPath(disc) {
                    drawRect(Color.Black, topLeft = Offset(centre.x - loupe, centre.y - loupe),
                        size = Size(loupe * 2f, loupe * 2f))
                    val px = quad.points[i].x.toFloat()
                    val py = quad.points[i].y.toFloat()
                    // Magnifies three times the on-screen scale; the image is offset so the corner
                    // pixel lands exactly on the centre, since centre − p·factor + p·factor =
                    // centre.
                    val factor = scale * 3f
                    drawImage(image,
                        dstOffset = androidx.compose.ui.unit.IntOffset(
                            (centre.x - px * factor).toInt(), (centre.y - py * factor).toInt()),
                        dstSize = androidx.compose.ui.unit.IntSize(
                            (bitmap.width * factor).toInt(), (bitmap.height * factor).toInt()))
                }
                drawCircle(Color.White, loupe, centre,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(3f))
                // The crosshair marks the corner's exact position inside the loupe.
                drawLine(accent, Offset(centre.x - 12f, centre.y), Offset(centre.x + 12f, centre.y),
                    strokeWidth = 2f)
                drawLine(accent, Offset(centre.x, centre.y - 12f), Offset(centre.x, centre.y + 12f),
                    strokeWidth = 2f)
            }
        }
    }
}

/**
 * Returns null when DocumentScan.detect finds no sheet; otherwise returns corners in the original
 * bitmap's pixel coordinates.
 */
private fun detectSheet(bitmap: Bitmap): Quad? {
    // die Erkennung läuft auf einer verkleinerten Kopie, die Ecken werden
    // danach auf das Original zurückgerechnet
    val ratio = (480f / maxOf(bitmap.width, bitmap.height)).coerceAtMost(1f)
    // Downscales only when the longest edge exceeds 480, keeping each side at least 8 px; a
    // 3000x2000 image gives ratio 0.16 and a 480x320 working copy.
    val work = if (ratio < 1f)
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).toInt().coerceAtLeast(8),
            (bitmap.height * ratio).toInt().coerceAtLeast(8), true)
    else bitmap
    val pixels = IntArray(work.width * work.height)
    // ARGB pixels in row-major order with stride equal to the width, the layout passed to
    // GrayImage.fromArgb.
    work.getPixels(pixels, 0, work.width, 0, 0, work.width, work.height)
    val quad = DocumentScan.detect(
        GrayImage.fromArgb(pixels, work.width, work.height)
    ) ?: return null
    // One factor from the widths is applied to both axes; for 3000 to 480 it is 6.25.
    return quad.scaled(bitmap.width.toDouble() / work.width)
}

/** Entzerren; ohne Fotomodus zusätzlich aufbessern und mit weißem Rand versehen. */
private fun straighten(bitmap: Bitmap, quad: Quad, photo: Boolean): Bitmap {
    // The output size is computed from the quad and the source size, then truncated to whole
    // pixels below.
    val (w, h) = DocumentScan.outputSize(quad, bitmap.width, bitmap.height)
    val wNum = w.toInt()
    val hNum = h.toInt()
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    // The warp uses DocumentScan.inset(quad) rather than the quad itself.
    var out = DocumentScan.warp(pixels, bitmap.width, bitmap.height,
        DocumentScan.inset(quad), wNum, hNum)
    if (!photo) {
        out = DocumentScan.enhance(out, wNum, hNum)
        // Its return value is not used, so the call takes effect through the out array passed to
        // it.
        DocumentScan.whiteBorder(out, wNum, hNum, 6)
    }
    // Builds an ARGB_8888 bitmap from the final colour array; photo mode skips enhance and
    // whiteBorder.
    return Bitmap.createBitmap(out, wNum, hNum, Bitmap.Config.ARGB_8888)
}

/**
 * Ein Bild holen (Galerie oder Kamera), verkleinert auf höchstens maxEdge;
 * die EXIF-Drehung wird dabei angewendet.
 */
fun loadImage(context: Context, uri: Uri, maxEdge: Int = 2600): Bitmap? = runCatching {
    val resolver = context.contentResolver
    // The first pass reads only the image dimensions, without allocating pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // Zero or negative bounds mean the stream could not be decoded, so null is returned.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
    var sample = 1
    // sample doubles while half the edge still reaches maxEdge; 6000 px gives sample 2 and a 3000
    // px decode, so larger images end up between maxEdge and twice maxEdge.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxEdge) sample *= 2
    // Opens a new stream because the bounds pass consumed the previous one.
    val bitmap = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return@runCatching null
    // Read from a third stream; a missing stream counts as normal orientation.
    val orientation = resolver.openInputStream(uri)?.use {
        androidx.exifinterface.media.ExifInterface(it)
            .getAttributeInt(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL)
    } ?: androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
    // Only the three pure rotations are handled; any other orientation value, including mirrored
    // ones, leaves the image unrotated.
    val degrees = when (orientation) {
        androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    if (degrees != 0f) {
        val matrix = android.graphics.Matrix().apply { postRotate(degrees) }
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    } else bitmap
}.getOrNull()

fun saveScanPage(context: Context, page: Bitmap): java.io.File? = runCatching {
    // Pages go into the cache subdirectory scan, each file named with System.nanoTime(); any I/O
    // failure returns null.
    val dir = java.io.File(context.cacheDir, "scan").also { it.mkdirs() }
    val file = java.io.File(dir, "seite_${System.nanoTime()}.jpg")
    file.outputStream().use { page.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    file
}.getOrNull()

// 595x842 pt = A4
fun writeScanPdf(context: Context, pages: List<java.io.File>): java.io.File? = runCatching {
    // An empty list yields null, and no PDF file is created.
    if (pages.isEmpty()) return@runCatching null
    val dir = java.io.File(context.cacheDir, "foto").also { it.mkdirs() }
    val file = java.io.File(dir, "scan_${System.nanoTime()}.pdf")
    val pdf = android.graphics.pdf.PdfDocument()
    try {
        // A page file that cannot be decoded throws through error, so runCatching returns null for
        // the whole PDF instead of skipping that page.
        pages.forEachIndexed { i, page ->
            val bmp = android.graphics.BitmapFactory.decodeFile(page.path)
                ?: error("Seite fehlt")
            // Querformat-Seiten werden hochkant gedreht
            val rot = if (bmp.width > bmp.height) android.graphics.Matrix().apply {
                postRotate(90f)
            }.let { Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, it, true) } else bmp
            // PDF page numbers are 1-based, hence i + 1.
            val info = android.graphics.pdf.PdfDocument.PageInfo.Builder(595, 842, i + 1).create()
            val pdfPage = pdf.startPage(info)
            pdfPage.canvas.drawColor(android.graphics.Color.WHITE)
            // Fit-inside scale onto 595x842 points; a 1240x1754 scan gives about 0.48 and fills
            // roughly the full page.
            val scale = minOf(595f / rot.width, 842f / rot.height)
            val w = (rot.width * scale).toInt()
            val h = (rot.height * scale).toInt()
            // Integer halves centre the image; any leftover space is the white background drawn
            // above.
            val x = (595 - w) / 2
            val y = (842 - h) / 2
            pdfPage.canvas.drawBitmap(rot, null,
                android.graphics.Rect(x, y, x + w, y + h), Paint(Paint.FILTER_BITMAP_FLAG))
            pdf.finishPage(pdfPage)
        }
        // The document is written only after every page has finished, so a failure on any page
        // writes nothing.
        file.outputStream().use { pdf.writeTo(it) }
    } finally {
        // Closed in finally so the native PdfDocument is released on success and on failure.
        pdf.close()
    }
    file
}.getOrNull()
