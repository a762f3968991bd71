/*
 * Builds the full-screen page editor for a draft PDF, with a grid of pages and a one-page view for
 * placing marks. PageEditorDialog owns the working list of EditPage entries and an undo stack. The
 * `current` index chooses between PageOverview and PageDetail, and both report edits back through
 * callbacks that go through change(), so every edit first stores a snapshot. MarkLayer turns taps
 * and drags into Mark values whose positions and sizes are fractions of the page box. PageCanvas
 * draws the rendered page rotated, with the marks on top. Apply hands a copy of the list to
 * PageEdit.export on the IO dispatcher and passes the resulting file to onDone as a new
 * DraftDocument.
 */
package com.obbelia.frittenfax.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RectF
import android.util.LruCache
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.edit.EditPage
import com.obbelia.frittenfax.edit.Mark
import com.obbelia.frittenfax.edit.MarkType
import com.obbelia.frittenfax.edit.PageEdit
import com.obbelia.frittenfax.edit.Signatures
import com.obbelia.frittenfax.license.Feature
import com.obbelia.frittenfax.send.DraftDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Formats the current date in the device locale's medium style. It is evaluated at each call, so
 * date marks and stamps carry the day of the click, not the day the editor opened.
 */
fun todayText(): String =
    LocalDate.now().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))

/**
 * Page editor: an overview of all pages (rotate, reorder, delete) and a detail view of one
 * page for placing marks. Edits stay local until "apply" writes a new PDF and hands it to [onDone].
 */
@Composable
fun PageEditorDialog(
    doc: DraftDocument,
    onDone: (DraftDocument) -> Unit,
    onDismiss: () -> Unit,
    initialPages: List<EditPage>? = null,
    initialCurrent: Int = -1,
) {
    // Used for toasts, error descriptions and signature loading, all outside composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Working copy of the layout; the position in this list is the page's position in the output.
    // Entries are only ever replaced (copy, swap, whole-list restore), never changed in place.
    val pages = remember { mutableStateListOf<EditPage>() }
    val history = remember { mutableStateListOf<List<EditPage>>() }   // undo snapshots of the page list

    // Thumbnails keyed by source page; the cache is bounded by bytes, not by page count.
    val thumbs = remember {
        // Capacity is a sixth of the heap, capped at 64 MiB. For example, a 256 MiB heap gives
        // about 42.7 MiB and a 512 MiB heap is capped to 64 MiB, so toInt never overflows. Keys
        // are source page indices, so a moved or rotated page keeps its thumbnail because rotation
        // is applied only when drawing.
        object : LruCache<Int, Bitmap>(
            (Runtime.getRuntime().maxMemory() / 6).coerceAtMost(64L * 1024 * 1024).toInt(),
        ) {
            override fun sizeOf(key: Int, value: Bitmap) = value.byteCount
        }
    }
    // When set, the error text replaces the page content, and the list stays empty.
    var loadError by remember { mutableStateOf<String?>(null) }
    // Starts from initialCurrent so a caller can reopen straight onto a page. Any value outside
    // pages.indices falls through to the overview.
    var current by remember { mutableIntStateOf(initialCurrent) }   // -1 = overview
    // True while an export runs; it disables Apply and shows a progress indicator.
    var busy by remember { mutableStateOf(false) }

    // Signatures live in app-private storage; decode each once for the canvas overlay.
    val sigCache = remember { java.util.Collections.synchronizedMap(HashMap<String, Bitmap?>()) }
    // Kotlin's getOrPut treats a stored null as absent, so an id that fails to load is tried again
    // on each lookup. Remembering the lambda keeps one instance across recompositions.
    val signature = remember(sigCache, context) {
        { id: String -> sigCache.getOrPut(id) { Signatures.load(context, id) } }
    }

    // Restore the given layout if it still fits the document, otherwise start 1:1.
    LaunchedEffect(doc) {
        try {
            // Reading the page count may touch the file, so it runs off the main thread.
            val count = withContext(Dispatchers.IO) { PageEdit.pageCount(doc.file) }
            // Clearing first drops any earlier layout. A saved list of 5 entries for a 4-page file
            // is discarded in favour of EditPage(0) to EditPage(3).
            pages.clear()
            pages.addAll(initialPages?.takeIf { it.size == count } ?: List(count) { i -> EditPage(i) })
        } catch (e: Exception) {
            // The list stays empty and the error text is shown in place of the loading spinner.
            loadError = describeError(context, e)
        }
    }

    // stringResource only works during composition, so these strings are resolved here for later
    // use in apply() and its coroutine.
    val noneText = stringResource(R.string.pe_none)
    val failedText = stringResource(R.string.pe_failed)

    // Stores the pre-edit list before running the action, so undo() returns to the state before
    // this edit. The stack is capped at 50 entries by dropping the oldest one. toList() takes a
    // snapshot, so later edits to pages do not reach the stored entry.
    fun change(action: () -> Unit) {
        history.add(pages.toList())
        if (history.size > 50) history.removeAt(0)
        action()
    }

    // Pops the newest snapshot and swaps it in whole; it does nothing when the stack is empty. The
    // list length never changes between snapshots, because delete only sets a flag, so `current`
    // stays a valid index.
    fun undo() {
        val last = history.removeLastOrNull()
        if (last != null) {
            pages.clear()
            pages.addAll(last)
        }
    }

    // A result with every page marked deleted is refused with a toast before any work starts.
    fun apply() {
        if (pages.none { !it.deleted }) {
            Toast.makeText(context, noneText, Toast.LENGTH_LONG).show()
            return
        }
        busy = true
        scope.launch {
            try {
                // Written beside the source file under a name prefixed with System.nanoTime(), so
                // repeated applies do not overwrite each other.
                val target = File(doc.file.parentFile, "${System.nanoTime()}_bearbeitet.pdf")
                // Passes a copy of the list, so edits made while the export runs do not change
                // what is written. The returned count becomes the page count of the new
                // DraftDocument.
                val count = withContext(Dispatchers.IO) { PageEdit.export(doc.file, pages.toList(), target, signature) }
                onDone(DraftDocument(target, doc.name, true, count))
            } catch (e: Exception) {
                // failedText is used as a format pattern and filled with the error description.
                Toast.makeText(context, failedText.format(describeError(context, e)), Toast.LENGTH_LONG).show()
            } finally {
                // Runs on success and on failure, so the Apply button is re-enabled either way.
                busy = false
            }
        }
    }

    // Back from the page view first returns to the overview; only back from the overview closes
    // the dialog. Taps outside are ignored so unsaved edits are not lost by accident.
    Dialog(
        onDismissRequest = { if (current >= 0) current = -1 else onDismiss() },
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().systemBarsPadding()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The top-left button means "back to overview" in the page view and "cancel"
                    // in the overview.
                    if (current >= 0) {
                        FilledTonalButton(onClick = { current = -1 }) { Text("\u2190") }
                    } else {
                        FilledTonalButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
                    }
                    Text(
                        stringResource(R.string.pe_title, doc.name),
                        modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    if (busy) {
                        CircularProgressIndicator(Modifier.size(28.dp).padding(end = 8.dp))
                    }
                    // Disabled until the page list has loaded and while an export is running.
                    Button(onClick = ::apply, enabled = !busy && pages.isNotEmpty()) {
                        Text(stringResource(R.string.pe_apply))
                    }
                }
                HorizontalDivider()
                // A local copy lets the delegated state be smart-cast to non-null.
                val error = loadError
                if (error != null) {
                    Text(
                        stringResource(R.string.error_prefix, error),
                        modifier = Modifier.padding(24.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                } else if (pages.isEmpty()) {
                    // An empty list means the page count has not arrived yet.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                } else if (current in pages.indices) {
                    // Every mark edit on the page goes through change(), so it lands on the same
                    // undo stack as the overview actions.
                    PageDetail(
                        doc, page = pages[current], index = current, signature = signature,
                        onChange = { p -> change { pages[current] = p } },
                        onUndo = ::undo,
                        canUndo = history.isNotEmpty(),
                    )
                } else {
                    PageOverview(
                        doc, pages = pages, thumbs = thumbs, signature = signature,
                        onRotate = { i, dir ->
                            change {
                                val p = pages[i]
                                // dir is -1 or +1, and adding 360 keeps the sum non-negative
                                // before the modulo. For example, rot 0 with dir -1 gives 270, and
                                // rot 270 with dir +1 gives 720 % 360 = 0. The marks are turned
                                // with PageEdit.rotateMark so they stay on the same page content.
                                val rot = (p.rot + dir * 90 + 360) % 360
                                pages[i] = p.copy(rot = rot, marks = p.marks.map { PageEdit.rotateMark(it, dir) })
                            }
                        },
                        onMove = { i, by ->
                            val j = i + by
                            if (j >= 0 && j < pages.size) {
                                // A move is a swap with the neighbour. Out-of-range moves return
                                // before change() and so add no undo entry.
                                change {
                                    val p = pages[i]
                                    pages[i] = pages[j]
                                    pages[j] = p
                                }
                            }
                        },
                        onDelete = { i -> change { pages[i] = pages[i].copy(deleted = !pages[i].deleted) } },
                        onOpen = { i -> current = i },
                    )
                }
            }
        }
    }
}

/** The page bitmap, rotated live, with the vector marks drawn on top. */
@Composable
internal fun PageCanvas(bitmap: Bitmap?, rot: Int, marks: List<Mark>, signature: (String) -> Bitmap?, modifier: Modifier) {
    // The white background is all that shows while the bitmap is still rendering.
    Canvas(modifier = modifier.background(Color.White)) {
        if (bitmap == null) return@Canvas
        val native = drawContext.canvas.nativeCanvas
        val w = size.width; val h = size.height
        // At 90 or 270 degrees the bitmap's sides must be swapped to fill the box.
        val swap = (rot % 180) != 0
        native.save()
        // Rotation is about the box centre, so the bitmap is drawn centred on the origin.
        native.translate(w / 2f, h / 2f)
        native.rotate(rot.toFloat())
        // For a 300×424 box at rot 90, the destination is 424×300, i.e. the rectangle (-212,-150)
        // to (212,150). Once rotated, it exactly covers the 300×424 box.
        val bw = if (swap) h else w
        val bh = if (swap) w else h
        // A null source rectangle draws the whole bitmap scaled into the destination; the filter
        // flag smooths the scaling.
        native.drawBitmap(bitmap, null, RectF(-bw / 2f, -bh / 2f, bw / 2f, bh / 2f), Paint(Paint.FILTER_BITMAP_FLAG))
        // Restoring before the marks are drawn leaves them in unrotated box coordinates; rotating
        // a page already moves its marks through rotateMark.
        native.restore()
        PageEdit.drawMarks(native, marks, w.roundToInt(), h.roundToInt(), signature)
    }
}

/** Width/height ratio of the page as shown; A4 portrait while nothing is rendered yet. */
internal fun aspectOf(bitmap: Bitmap?, rot: Int): Float {
    // With a 1200×1697 bitmap, rot 0 gives about 0.707 and rot 90 gives about 1.414; without a
    // bitmap, 595×842 is used.
    val w = bitmap?.width ?: 595; val h = bitmap?.height ?: 842
    return if (rot % 180 != 0) h.toFloat() / w else w.toFloat() / h
}

/** Grid of all pages with per-page rotate, move, delete and tap-to-open. */
@Composable
private fun PageOverview(
    doc: DraftDocument,
    pages: List<EditPage>,
    thumbs: LruCache<Int, Bitmap>,
    signature: (String) -> Bitmap?,
    onRotate: (Int, Int) -> Unit,
    onMove: (Int, Int) -> Unit,
    onDelete: (Int) -> Unit,
    onOpen: (Int) -> Unit,
) {
    // Render width for thumbnails: sharp enough to read, small enough for the cache.
    val renderW = LocalContext.current.resources.displayMetrics.widthPixels.coerceIn(600, 1200)

    // The available size decides the thumbnail size and, through it, the column count.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val pad = 12.dp
        val below = 112.dp
        // Reserves 112dp below each thumbnail for the label and tool row, plus padding and a 16dp
        // margin, then caps the height at 200dp. A 700dp-tall space gives 548dp, which is capped
        // to 200dp.
        val thumbH = (maxHeight - below - pad * 2 - 16.dp).coerceAtMost(200.dp)
        // 0.7071 = 1/sqrt(2), the width/height ratio of an A-series page.
        val thumbW = minOf(maxWidth - pad * 2 - 16.dp, thumbH * 0.7071f)
        // On a 360dp-wide screen, thumbW is min(320, 141.4) = 141.4dp and the minimum cell is
        // 157.4dp. With 336dp inside the padding and 12dp spacing, (336 + 12) / (157.4 + 12) ≈
        // 2.05, so the grid gets two columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(thumbW + 16.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(pad),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Items are positional, without keys. Keying the remembered thumbnail on page.src
            // makes a slot reload when a move puts a different source page into it.
            itemsIndexed(pages) { i, page ->
                var thumb by remember(page.src) { mutableStateOf(thumbs.get(page.src)) }
                // Renders only on a cache miss. A null render is not cached, and the slot then
                // shows a blank white page.
                LaunchedEffect(page.src) {
                    if (thumb == null) {
                        val bmp = withContext(Dispatchers.IO) { PageEdit.renderPage(doc.file, page.src, renderW) }
                        bmp?.let { thumbs.put(page.src, it) }
                        thumb = bmp
                    }
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The height is fixed and the width follows the page's shown aspect, so
                    // landscape and rotated pages get wider boxes than thumbW.
                    Box(
                        modifier = Modifier
                            .height(thumbH)
                            .aspectRatio(aspectOf(thumb, page.rot))
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant)
                            .clickable { onOpen(i) },
                    ) {
                        PageCanvas(thumb, page.rot, page.marks, signature, Modifier.fillMaxSize())
                        if (page.deleted) {
                            Box(
                                Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.7f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(stringResource(R.string.pe_deleted), color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                    // The number shown is the output position, not the source page number.
                    Text(stringResource(R.string.pe_page, i + 1), style = MaterialTheme.typography.labelMedium)
                    Row {
                        SmallTool("\u21ba", stringResource(R.string.pe_rotate_left)) { onRotate(i, -1) }
                        SmallTool("\u21bb", stringResource(R.string.pe_rotate_right)) { onRotate(i, 1) }
                        // The arrows are disabled at the list ends; onMove checks the bounds again
                        // regardless.
                        SmallTool("\u2190", stringResource(R.string.pe_move_back), enabled = i > 0) { onMove(i, -1) }
                        SmallTool("\u2192", stringResource(R.string.pe_move_forward), enabled = i < pages.size - 1) { onMove(i, 1) }
                        SmallTool(
                            if (page.deleted) "\u21a9" else "\u2715",
                            stringResource(if (page.deleted) R.string.pe_restore else R.string.pe_delete),
                        ) { onDelete(i) }
                    }
                }
            }
            // Spans the whole row so the hint sits below the grid, not inside one cell.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    stringResource(R.string.pe_hint_overview),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Square 38dp button for a one-glyph label; the description becomes the accessibility label,
 * because the glyph alone carries no text for screen readers.
 */
@Composable
internal fun SmallTool(label: String, description: String, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.size(38.dp).semanticsLabel(description),
        enabled = enabled,
        contentPadding = PaddingValues(0.dp),
    ) { Text(label, style = MaterialTheme.typography.titleMedium) }
}

/**
 * Replaces the node's spoken description with the given text.
 */
private fun Modifier.semanticsLabel(text: String): Modifier = semantics { contentDescription = text }

/** One page at full size with the tool set; tools act on this page only. */
@Composable
private fun PageDetail(
    doc: DraftDocument,
    page: EditPage,
    index: Int,
    signature: (String) -> Bitmap?,
    onChange: (EditPage) -> Unit,
    onUndo: () -> Unit,
    canUndo: Boolean,
) {
    val context = LocalContext.current
    // Keyed on the source page, so switching pages clears the old bitmap and shows the spinner
    // until the new render arrives.
    var bitmap by remember(page.src) { mutableStateOf<Bitmap?>(null) }
    // Renders at the screen's pixel width, sharper than the overview thumbnails.
    val screenW = LocalContext.current.resources.displayMetrics.widthPixels
    LaunchedEffect(page.src) {
        bitmap = withContext(Dispatchers.IO) { PageEdit.renderPage(doc.file, page.src, screenW) }
    }
    var tool by remember { mutableStateOf(Tool.NONE) }
    var template by remember { mutableStateOf<Mark?>(null) }
    // Index into page.marks, or -1 for no selection; keyed on index so a new page starts with
    // nothing selected.
    var selected by remember(index) { mutableIntStateOf(-1) }
    // Holds the mark's index together with the mark as it was at the double tap; the dialog edits
    // that index.
    var editText by remember { mutableStateOf<Pair<Int, Mark>?>(null) }
    // Non-null while the text dialog is open, and says whether the result becomes a TEXT or a
    // STAMP mark.
    var askText by remember { mutableStateOf<MarkType?>(null) }
    var sigOpen by remember { mutableStateOf(false) }
    var stampMenu by remember { mutableStateOf(false) }

    // Arms the PLACE tool with a prepared mark; the next tap on the page drops it there.
    fun place(mark: Mark) {
        // The template's x and y of 0 are placeholders; MarkLayer replaces them with the tap
        // position. Clearing the selection hides the handles while a mark is armed.
        template = mark
        tool = Tool.PLACE
        selected = -1
    }

    // Mark sizes are page fractions, so widths are divided by this value to look square. With
    // aspect 0.7071, the 0.03-tall check gets w ≈ 0.0424; on a 300×424 box both sides come to
    // about 12.7px.
    val aspect = aspectOf(bitmap, page.rot)
    val hint = when (tool) {
        Tool.PLACE -> R.string.pe_hint_place
        Tool.PEN -> R.string.pe_hint_pen
        Tool.REDACT -> R.string.pe_hint_redact
        Tool.NONE -> R.string.pe_hint_detail
    }
    // Signing and stamps need the KOMFORT feature; without it their buttons are disabled and a
    // FeatureHint is shown among the tools.
    val komfort = editionState().value.allows(Feature.KOMFORT)

    // A single tool list serves both layouts: a side column on wide screens and a scrolling row
    // otherwise.
    val tools: @Composable () -> Unit = {
        ToolButton(stringResource(R.string.pe_sign), enabled = komfort) { sigOpen = true }
        ToolButton(stringResource(R.string.pe_text)) { askText = MarkType.TEXT }
        ToolButton(stringResource(R.string.pe_date)) {
            // The date is a plain TEXT mark with the same size parameter as typed text.
            place(PageEdit.sizedText(MarkType.TEXT, todayText(), 0.02f, aspect))
        }
        ToolButton("\u2713", stringResource(R.string.pe_check)) {
            place(Mark(MarkType.CHECK, 0f, 0f, 0.03f / aspect, 0.03f))
        }
        ToolButton("\u2717", stringResource(R.string.pe_cross)) {
            place(Mark(MarkType.CROSS, 0f, 0f, 0.03f / aspect, 0.03f))
        }
        Box {
            ToolButton(stringResource(R.string.pe_stamp) + " \u25be", enabled = komfort) { stampMenu = true }
            DropdownMenu(expanded = stampMenu, onDismissRequest = { stampMenu = false }) {
                // One date value for every entry in the menu. The "received" text takes the date
                // as a format argument; three other stamps append it on a second line; the copy
                // stamp has none.
                val today = todayText()
                val pick: (String) -> Unit = { text ->
                    stampMenu = false
                    place(PageEdit.sizedText(MarkType.STAMP, text, 0.022f, aspect))
                }
                val received = stringResource(R.string.pe_stamp_received, today)
                val done = stringResource(R.string.pe_stamp_done)
                val seen = stringResource(R.string.pe_stamp_seen)
                val paid = stringResource(R.string.pe_stamp_paid)
                val copy = stringResource(R.string.pe_stamp_copy)
                DropdownMenuItem(text = { Text(stringResource(R.string.pe_stamp_received_menu)) }, onClick = { pick(received) })
                DropdownMenuItem(text = { Text(done) }, onClick = { pick(done + "\n" + today) })
                DropdownMenuItem(text = { Text(seen) }, onClick = { pick(seen + "\n" + today) })
                DropdownMenuItem(text = { Text(paid) }, onClick = { pick(paid + "\n" + today) })
                DropdownMenuItem(text = { Text(copy) }, onClick = { pick(copy) })
                // "Own stamp" reuses the text dialog with type STAMP, so the result is placed at
                // stamp size.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.pe_stamp_own)) },
                    onClick = { stampMenu = false; askText = MarkType.STAMP },
                )
            }
        }
        if (!komfort) FeatureHint(Feature.KOMFORT)
        ToolButton(stringResource(R.string.pe_pen), selected = tool == Tool.PEN) {
            // Pen and redact toggle off when pressed again. Switching tools clears the selection
            // so no handles remain from the previous mode.
            tool = if (tool == Tool.PEN) Tool.NONE else Tool.PEN
            selected = -1
        }
        ToolButton(stringResource(R.string.pe_redact), selected = tool == Tool.REDACT) {
            tool = if (tool == Tool.REDACT) Tool.NONE else Tool.REDACT
            selected = -1
        }
        ToolButton(stringResource(R.string.pe_undo), enabled = canUndo) {
            onUndo()
            selected = -1
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // From 840dp upwards the tools go into a 220dp side column; below that they scroll
        // horizontally above the page.
        val wide = maxWidth >= 840.dp
        val canvas: @Composable (Modifier) -> Unit = { m ->
            BoxWithConstraints(m.padding(8.dp), contentAlignment = Alignment.Center) {
                // Largest page box with the page's aspect that fits the available space.
                val w = min(maxWidth.value, maxHeight.value * aspect)
                Box(
                    Modifier.size(w.dp, (w / aspect).dp)
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    PageCanvas(bitmap, page.rot, page.marks, signature, Modifier.fillMaxSize())
                    // Canvas and hit layer share one box, so fractional mark coordinates mean the
                    // same thing to both.
                    MarkLayer(
                        page = page, tool = tool, template = template, selected = selected, aspect = aspect,
                        onSelect = { selected = it },
                        onPlaced = { mark ->
                            onChange(page.copy(marks = page.marks + mark))
                            selected = page.marks.size
                            tool = Tool.NONE
                            template = null
                        },
                        onAdd = { mark -> onChange(page.copy(marks = page.marks + mark)) },
                        onUpdate = { i, mark ->
                            onChange(page.copy(marks = page.marks.toMutableList().also { it[i] = mark }))
                        },
                        onRemove = { i ->
                            onChange(page.copy(marks = page.marks.toMutableList().also { it.removeAt(i) }))
                            selected = -1
                        },
                        onEdit = { i -> editText = i to page.marks[i] },
                    )
                    // The page box is already sized from the A4 fallback aspect while rendering,
                    // so the spinner sits in its final place.
                    if (bitmap == null) {
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    }
                }
            }
        }
        if (wide) {
            Row(Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier.width(220.dp).fillMaxHeight()
                        .verticalScroll(rememberScrollState()).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(stringResource(R.string.pe_page, index + 1), style = MaterialTheme.typography.titleSmall)
                    Text(
                        stringResource(hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    tools()
                }
                VerticalDivider()
                canvas(Modifier.weight(1f).fillMaxHeight())
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) { tools() }
                Text(
                    stringResource(hint),
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                canvas(Modifier.weight(1f).fillMaxWidth())
            }
        }
    }

    // Blank input places nothing. Text is trimmed, and the size parameter matches the menu: 0.022
    // for stamps and 0.02 for text.
    askText?.let { type ->
        TextInputDialog(
            title = stringResource(if (type == MarkType.STAMP) R.string.pe_stamp_own else R.string.pe_text),
            initial = "",
            onDismiss = { askText = null },
            onOk = { t ->
                askText = null
                if (t.isNotBlank()) {
                    place(PageEdit.sizedText(type, t.trim(), if (type == MarkType.STAMP) 0.022f else 0.02f, aspect))
                }
            },
        )
    }

    // Clearing the text deletes the mark. Otherwise PageEdit.withText rebuilds it for the new text
    // at the current aspect.
    editText?.let { (i, mark) ->
        TextInputDialog(
            title = stringResource(if (mark.type == MarkType.STAMP) R.string.pe_stamp else R.string.pe_text),
            initial = mark.text,
            onDismiss = { editText = null },
            onOk = { t ->
                editText = null
                if (t.isBlank()) {
                    onChange(page.copy(marks = page.marks.toMutableList().also { it.removeAt(i) }))
                } else {
                    onChange(page.copy(marks = page.marks.toMutableList().also { it[i] = PageEdit.withText(mark, t.trim(), aspect) }))
                }
            },
        )
    }

    if (sigOpen) {
        SignatureDialog({ sigOpen = false }) { id ->
            sigOpen = false
            // The bitmap is loaded here only for its proportions; if it cannot be loaded, the
            // dialog closes with nothing armed.
            val bmp = Signatures.load(context, id) ?: return@SignatureDialog
            // For an 800×200 signature at aspect 0.7071, h = 200·0.35/800·0.7071 ≈ 0.0619 and w =
            // 800·0.0619/200/0.7071 ≈ 0.35 of the page width. A 200×400 one would give 0.495, is
            // capped to 0.2, and then gets w ≈ 0.141.
            val h = min(0.2f, bmp.height * 0.35f / bmp.width * aspect)
            place(Mark(MarkType.SIGNATURE, 0f, 0f, bmp.width * h / bmp.height / aspect, h, signatureId = id))
        }
    }
}

/** Filled when selected, outlined otherwise. */
@Composable
private fun ToolButton(
    label: String,
    description: String? = null,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Only glyph buttons pass a description; text buttons keep their own label as the spoken text.
    var modifier: Modifier = Modifier
    if (description != null) modifier = modifier.semanticsLabel(description)
    // The filled style marks the active toggle tool (pen or redact).
    if (selected) {
        Button(onClick = onClick, modifier = modifier, enabled = enabled) { Text(label, maxLines = 1) }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(label, maxLines = 1) }
    }
}

/**
 * Transparent hit layer over the page: places templates, draws ink and redaction boxes,
 * selects and moves marks, and shows delete / resize handles for the selected mark.
 * Positions are fractions of the page size.
 */
@Composable
private fun MarkLayer(
    page: EditPage,
    tool: Tool,
    template: Mark?,
    selected: Int,
    aspect: Float,
    onSelect: (Int) -> Unit,
    onPlaced: (Mark) -> Unit,
    onAdd: (Mark) -> Unit,
    onUpdate: (Int, Mark) -> Unit,
    onRemove: (Int) -> Unit,
    onEdit: (Int) -> Unit,
) {
    // Pointer handlers outlive recompositions, so they read the latest values through these.
    val marks by rememberUpdatedState(page.marks)
    val curTool by rememberUpdatedState(tool)
    val curTemplate by rememberUpdatedState(template)
    val curSelected by rememberUpdatedState(selected)
    val curOnPlaced by rememberUpdatedState(onPlaced)
    val curOnAdd by rememberUpdatedState(onAdd)
    val curOnUpdate by rememberUpdatedState(onUpdate)
    val curOnRemove by rememberUpdatedState(onRemove)
    val curOnEdit by rememberUpdatedState(onEdit)
    // The points of the stroke being drawn, as page fractions; it is emptied once the stroke
    // becomes a mark.
    var ink by remember { mutableStateOf(emptyList<Offset>()) }
    // Start corner and current corner of the redaction box being dragged.
    var rect by remember { mutableStateOf<Pair<Offset, Offset>?>(null) }
    // A moved copy of the mark being dragged, drawn as a preview. The real list is changed only
    // when the drag ends, so one drag makes one undo entry.
    var drag by remember { mutableStateOf<Mark?>(null) }
    val accent = MaterialTheme.colorScheme.primary
    val density = LocalDensity.current

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // These sizes also key the pointer handlers, so the handlers restart with the new scale
        // after the box resizes.
        val widthPx = constraints.maxWidth.toFloat()
        val heightPx = constraints.maxHeight.toFloat()

        // Pointer position as a page fraction, clamped to the page.
        fun frac(o: Offset) = Offset((o.x / widthPx).coerceIn(0f, 1f), (o.y / heightPx).coerceIn(0f, 1f))

        // Topmost mark under the point, or -1.
        fun hit(p: Offset): Int =
            marks.indices.reversed().firstOrNull { marks[it].contains(p.x, p.y, 0.01f) } ?: -1

        Box(
            Modifier.fillMaxSize()
                .pointerInput(widthPx, heightPx) {
                    // Because onDoubleTap is set, detectTapGestures holds a single tap back until
                    // the double-tap timeout has passed.
                    detectTapGestures(
                        onDoubleTap = { o ->
                            if (curTool == Tool.NONE) {
                                val i = hit(frac(o))
                                // Only TEXT and STAMP marks open the text editor; other marks
                                // ignore double taps.
                                if (i >= 0 && (marks[i].type == MarkType.TEXT || marks[i].type == MarkType.STAMP)) curOnEdit(i)
                            }
                        },
                        onTap = { o ->
                            val p = frac(o)
                            val t = curTemplate
                            if (curTool == Tool.PLACE && t != null) {
                                // Centres the template on the tap and clamps it to stay fully on
                                // the page; coerceAtLeast(0) keeps the range valid for marks wider
                                // than the page. A 0.35-wide mark tapped at x 0.9 gives 0.725,
                                // clamped to 0.65.
                                curOnPlaced(t.copy(
                                    x = (p.x - t.w / 2f).coerceIn(0f, (1f - t.w).coerceAtLeast(0f)),
                                    y = (p.y - t.h / 2f).coerceIn(0f, (1f - t.h).coerceAtLeast(0f)),
                                ))
                            } else if (curTool == Tool.NONE) {
                                onSelect(hit(p))
                            }
                        },
                    )
                }
                .pointerInput(widthPx, heightPx) {
                    // Index of the mark being moved, kept local to this gesture handler.
                    var moving = -1
                    detectDragGestures(
                        onDragStart = { o ->
                            val p = frac(o)
                            when (curTool) {
                                Tool.PEN -> ink = listOf(p)
                                Tool.REDACT -> rect = p to p
                                Tool.NONE -> {
                                    val sel = curSelected
                                    // A selected mark under the finger wins over marks above it,
                                    // so a selected mark partly under another can still be
                                    // dragged. With no hit the result is -1, which deselects and
                                    // leaves drag null.
                                    moving = if (marks.getOrNull(sel)?.contains(p.x, p.y, 0.01f) == true) sel else hit(p)
                                    onSelect(moving)
                                    drag = marks.getOrNull(moving)
                                }
                                Tool.PLACE -> Unit
                            }
                        },
                        onDrag = { change, amount ->
                            change.consume()
                            when (curTool) {
                                // Each drag event adds one point, in page fractions.
                                Tool.PEN -> ink = ink + frac(change.position)
                                Tool.REDACT -> rect = rect?.let { it.first to frac(change.position) }
                                // Moves by the event delta converted to fractions, with the same
                                // clamping as placement, so the mark cannot leave the page.
                                Tool.NONE -> drag = drag?.let { d ->
                                    d.copy(
                                        x = (d.x + amount.x / widthPx).coerceIn(0f, (1f - d.w).coerceAtLeast(0f)),
                                        y = (d.y + amount.y / heightPx).coerceIn(0f, (1f - d.h).coerceAtLeast(0f)),
                                    )
                                }
                                Tool.PLACE -> Unit
                            }
                        },
                        onDragEnd = {
                            when (curTool) {
                                Tool.PEN -> {
                                    // inkMark returns null for an empty list, in which case
                                    // nothing is added.
                                    inkMark(ink)?.let(curOnAdd)
                                    ink = emptyList()
                                }
                                Tool.REDACT -> {
                                    // Normalises the two corners into top-left plus width and
                                    // height, whichever direction the drag went.
                                    rect?.let { (a, b) ->
                                        curOnAdd(Mark(MarkType.REDACT, min(a.x, b.x), min(a.y, b.y), abs(a.x - b.x), abs(a.y - b.y)))
                                    }
                                    rect = null
                                }
                                Tool.NONE -> {
                                    val d = drag
                                    // Commits the moved copy only when a mark was picked at drag
                                    // start.
                                    if (d != null && moving >= 0) curOnUpdate(moving, d)
                                    drag = null
                                    moving = -1
                                }
                                Tool.PLACE -> Unit
                            }
                        },
                    )
                },
        )

        Canvas(Modifier.fillMaxSize()) {
            val w = size.width; val h = size.height
            if (ink.size > 1) {
                val path = Path()
                path.moveTo(ink[0].x * w, ink[0].y * h)
                for (p in ink.drop(1)) path.lineTo(p.x * w, p.y * h)
                // The stroke is at least 2px and otherwise 0.4% of the box width, e.g. 2.4px on a
                // 600px-wide box.
                drawPath(path, Color.Black, style = Stroke(width = max(2f, w * 0.004f), cap = StrokeCap.Round))
            }
            rect?.let { (a, b) ->
                drawRect(
                    Color.Black,
                    topLeft = Offset(min(a.x, b.x) * w, min(a.y, b.y) * h),
                    size = Size(abs(a.x - b.x) * w, abs(a.y - b.y) * h),
                )
            }
            // While moving, the dashed outline follows the drag copy rather than the stored mark.
            val mark = drag ?: marks.getOrNull(selected)
            if (mark != null && curTool == Tool.NONE) {
                drawRect(
                    accent,
                    topLeft = Offset(mark.x * w, mark.y * h),
                    size = Size(mark.w * w, mark.h * h),
                    style = Stroke(width = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 6f))),
                )
            }
        }

        // Handles appear only when nothing is being dragged, so they never sit at the old position
        // of a moving mark.
        val sel = marks.getOrNull(selected)
        if (sel != null && tool == Tool.NONE && drag == null) {
            val handle = with(density) { 28.dp.toPx() }
            // Delete handle above the top-right corner.
            Box(
                Modifier
                    .offset {
                        // Centred horizontally on the right edge and sitting just above the top
                        // edge; y is clamped at 0 so a mark touching the top keeps its handle
                        // inside the layer.
                        IntOffset(
                            ((sel.x + sel.w) * widthPx - handle / 2f).roundToInt(),
                            (sel.y * heightPx - handle).roundToInt().coerceAtLeast(0),
                        )
                    }
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.error)
                    .pointerInput(selected) { detectTapGestures(onTap = { curOnRemove(selected) }) },
                contentAlignment = Alignment.Center,
            ) {
                Text("\u00d7", color = Color.White, fontWeight = FontWeight.Bold)
            }
            // Resize handle on the bottom-right corner.
            Box(
                Modifier
                    .offset {
                        // Centred on the bottom-right corner.
                        IntOffset(
                            ((sel.x + sel.w) * widthPx - handle / 2f).roundToInt(),
                            ((sel.y + sel.h) * heightPx - handle / 2f).roundToInt(),
                        )
                    }
                    .size(28.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(accent)
                    .pointerInput(selected, widthPx, heightPx) {
                        // The resize works on a local copy that the real list receives only when
                        // the drag ends.
                        var resized: Mark? = null
                        detectDragGestures(
                            onDragStart = { resized = marks.getOrNull(selected) },
                            onDrag = { change, amount ->
                                change.consume()
                                resized = resized?.let { r ->
                                    r.copy(
                                        w = (r.w + amount.x / widthPx).coerceIn(0.01f, (1f - r.x).coerceAtLeast(0.01f)),
                                        h = (r.h + amount.y / heightPx).coerceIn(0.01f, (1f - r.y).coerceAtLeast(0.01f)),
                                    )
                                }
                            },
                            onDragEnd = {
                                resized?.let { curOnUpdate(selected, it) }
                                resized = null
                            },
                        )
                    },
            )
        }
    }
}

/** Freehand stroke → an INK mark (points normalized to the stroke's own bounds). */
internal fun inkMark(points: List<Offset>): Mark? {
    // An empty stroke gives no mark.
    if (points.isEmpty()) return null
    var minX = points.minOf { it.x }; var maxX = points.maxOf { it.x }
    var minY = points.minOf { it.y }; var maxY = points.maxOf { it.y }
    // Give dots and straight strokes a minimal extent so the box never collapses.
    if (maxX - minX < 0.004f) { minX -= 0.002f; maxX += 0.002f }
    if (maxY - minY < 0.004f) { minY -= 0.002f; maxY += 0.002f }
    // Both spans are at least 0.004 here, so the divisions below never divide by zero.
    val spanX = maxX - minX; val spanY = maxY - minY
    val pts = ArrayList<Float>(points.size * 2)
    for (p in points) {
        // Points are stored as flat x, y pairs in 0..1 relative to the box. The mark's own x, y, w
        // and h alone then set the stroke's place and size.
        pts.add((p.x - minX) / spanX); pts.add((p.y - minY) / spanY)
    }
    return Mark(MarkType.INK, minX, minY, spanX, spanY, inkPoints = pts)
}

/**
 * Asks for multi-line text, used for new text or stamp marks and for editing existing ones.
 */
@Composable
private fun TextInputDialog(title: String, initial: String, onDismiss: () -> Unit, onOk: (String) -> Unit) {
    // `initial` is read only on first composition; the field then holds its own value.
    var value by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onOk(value) }) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text(title) },
        text = {
            Column {
                Text(stringResource(R.string.pe_text_hint), style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                TextField(
                    value = value,
                    onValueChange = { value = it.take(300) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = false,
                    maxLines = 6,
                    minLines = 2,
                )
            }
        },
    )
}
