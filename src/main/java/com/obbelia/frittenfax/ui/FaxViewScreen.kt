/*
 * Shows one fax as a scrolling list of zoomable page images, with action buttons below it. When
 * the fax changes, FaxViewScreen loads the local file and its opened PdfPages off the main thread,
 * keeps both in state, and closes the pages when they are replaced or leave the composition. Each
 * FaxPage renders its own bitmap on the IO dispatcher and handles double-tap and pinch zoom, with
 * panning limited by clampOffset. All action labels share one text style, which actionLabelStyle
 * shrinks in five-percent steps through labelScale until every word fits its button. loadFax
 * downloads the fax into the cache when the cached copy is missing, has another size, or cannot be
 * opened.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.FaxCache
import com.obbelia.frittenfax.data.LocalFaxes
import com.obbelia.frittenfax.fritzbox.FaxFile
import com.obbelia.frittenfax.fritzbox.FaxboxSmb
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

// Render width relative to the screen width.
private const val RENDER_SCALE = 1.6f

/**
 * Caps the render width derived from RENDER_SCALE: a 1080 px screen renders at 1728 px, while a
 * 1440 px screen would give 2304 px and is cut to 2200.
 */
private const val MAX_RENDER_WIDTH_PX = 2200

/**
 * Upper bound for pinch zoom, applied through coerceIn in FaxPage.
 */
private const val MAX_ZOOM = 5f

/**
 * At this scale a page has no offset, and one-finger drags pass through to the list.
 */
private const val MIN_ZOOM = 1f

/**
 * Scale that a double-tap sets when the page is not zoomed; it is also the factor used to keep the
 * tapped point in place.
 */
private const val DOUBLE_TAP_ZOOM = 2.5f

/**
 * Smallest label size in percent: labelScale tries sizes down to five above this and falls back to
 * it.
 */
private const val MIN_LABEL_PERCENT = 50

/**
 * Horizontal padding inside each action button; FaxViewScreen subtracts it twice from the label
 * width budget.
 */
private val ActionTextInset = 6.dp

private val ActionButtonPadding = PaddingValues(horizontal = ActionTextInset, vertical = 8.dp)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FaxViewScreen(
    creds: FritzCredentials,
    fax: FaxFile,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onEdit: ((File) -> Unit)? = null,
    onReply: ((File) -> Unit)? = null,
    onMail: ((File) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Null while loading or after an error. Each new value restarts the DisposableEffect below,
    // which closes the previous pages.
    var pdf by remember { mutableStateOf<PdfPages?>(null) }
    // The action buttons are enabled only while this is non-null.
    var localFile by remember { mutableStateOf<File?>(null) }
    // Set only when loading fails; it is checked before pdf, so an error replaces the spinner.
    var error by remember { mutableStateOf<String?>(null) }

    // Loads and opens the fax once per file, off the main thread.
    LaunchedEffect(fax) {
        // Clearing pdf shows the spinner, and the DisposableEffect then closes the previous fax's
        // pages before the new ones open.
        pdf = null
        localFile = null
        error = null
        try {
            // The pair holds the local file first and the opened pages second, and both are
            // assigned on the main thread after the IO work.
            val opened = withContext(Dispatchers.IO) { loadFaxPages(context, creds, fax) }
            localFile = opened.first
            pdf = opened.second
        } catch (e: CancellationException) {
            // Cancellation must not become an error message.
            throw e
        } catch (e: Exception) {
            // describeError turns the exception into the text shown under the error prefix.
            error = describeError(context, e)
        }
    }

    // Closes the pages when they are replaced or leave the composition.
    DisposableEffect(pdf) {
        // Captures this run's value, so onDispose closes exactly these pages and not whatever pdf
        // holds by then.
        val opened = pdf
        onDispose { opened?.close() }
    }

    val listState = rememberLazyListState()
    // One-based number of the topmost visible page; derivedStateOf recomputes it only when the
    // scroll index changes.
    val currentPage by remember { derivedStateOf { listState.firstVisibleItemIndex + 1 } }
    // Pages are rendered wider than the screen so they stay sharp when zoomed, within
    // MAX_RENDER_WIDTH_PX.
    val renderWidthPx =
        (LocalResources.current.displayMetrics.widthPixels * RENDER_SCALE).toInt().coerceAtMost(MAX_RENDER_WIDTH_PX)

    Column(modifier = modifier.fillMaxSize()) {
        TopAppBar(
            title = {
                Column(modifier = Modifier.padding(start = 8.dp)) {
                    Text(
                        text = faxViewTitle(context, fax),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // While loading the count is 0, so the page counter appears only for faxes
                    // with more than one page.
                    val pageCount = pdf?.pageCount ?: 0
                    if (pageCount > 1) {
                        // coerceAtMost keeps the counter from going past the last page.
                        Text(
                            text = stringResource(R.string.page_of, currentPage.coerceAtMost(pageCount), pageCount),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            },
            navigationIcon = {
                TextButton(onClick = onBack, modifier = Modifier.padding(start = 8.dp)) {
                    Text(stringResource(R.string.back))
                }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
        )
        // The pages take the remaining height; the action rows stay below them.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Local copies of the delegated state let the when below smart-cast them to non-null.
            val pages = pdf
            val failure = error
            when {
                failure != null ->
                    Text(
                        text = stringResource(R.string.error_prefix, failure),
                        modifier = Modifier.padding(24.dp),
                        color = MaterialTheme.colorScheme.error,
                    )

                pages == null -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))

                else ->
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The page index is the item key, so each FaxPage keeps its remembered
                        // bitmap and zoom while the list scrolls.
                        items(pages.pageCount, key = { it }) { index ->
                            Column {
                                if (pages.pageCount > 1) {
                                    Text(
                                        text = stringResource(R.string.page_of, index + 1, pages.pageCount),
                                        modifier = Modifier.padding(bottom = 4.dp),
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                                // Each page renders at the same width, however tall it is.
                                FaxPage(pages, index, renderWidthPx)
                            }
                        }
                    }
            }
        }
        // maxWidth feeds the label budget. At 360 dp this is (360 - 16 - 16) / 3 - 12, about 97.3
        // dp per label, which is the narrowest case of a row of three buttons.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val labelStyle =
                actionLabelStyle(
                    labels =
                        listOf(
                            stringResource(R.string.pe_edit),
                            stringResource(R.string.fax_action_reply),
                            stringResource(R.string.mail_action),
                            stringResource(R.string.share),
                            stringResource(R.string.open_in_other_app),
                        ),
                    // A third of the row, less the row padding, the two gaps and the text inset.
                    textWidth = (maxWidth - 8.dp * 2 - 8.dp * 2) / 3 - ActionTextInset * 2,
                )
            // Both rows share labelStyle, so every action label has one size, even in the
            // two-button row.
            Column {
                // Edit, reply and mail only where the caller can act on them.
                if (onEdit != null || onReply != null || onMail != null) {
                    // IntrinsicSize.Min together with each button's fillMaxHeight makes all
                    // buttons in the row as tall as the one whose label wraps the most.
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Min)
                                .padding(start = 8.dp, top = 8.dp, end = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (onEdit != null) {
                            // Like every action button, it is disabled until localFile is set, and
                            // onClick checks localFile again before passing it on.
                            Button(
                                onClick = { localFile?.let { onEdit(it) } },
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                enabled = localFile != null,
                                contentPadding = ActionButtonPadding,
                            ) {
                                Text(
                                    text = stringResource(R.string.pe_edit),
                                    textAlign = TextAlign.Center,
                                    style = labelStyle,
                                )
                            }
                        }
                        if (onReply != null) {
                            Button(
                                onClick = { localFile?.let { onReply(it) } },
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                enabled = localFile != null,
                                contentPadding = ActionButtonPadding,
                            ) {
                                Text(
                                    text = stringResource(R.string.fax_action_reply),
                                    textAlign = TextAlign.Center,
                                    style = labelStyle,
                                )
                            }
                        }
                        if (onMail != null) {
                            Button(
                                onClick = { localFile?.let { onMail(it) } },
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                                enabled = localFile != null,
                                contentPadding = ActionButtonPadding,
                            ) {
                                Text(
                                    text = stringResource(R.string.mail_action),
                                    textAlign = TextAlign.Center,
                                    style = labelStyle,
                                )
                            }
                        }
                    }
                }
                // Share and open-in-other-app are always offered; they pass the cached file to
                // sharePdf and openPdf.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(IntrinsicSize.Min)
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedButton(
                        onClick = { localFile?.let { sharePdf(context, it) } },
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        enabled = localFile != null,
                        contentPadding = ActionButtonPadding,
                    ) {
                        Text(
                            text = stringResource(R.string.share),
                            textAlign = TextAlign.Center,
                            style = labelStyle,
                        )
                    }
                    Button(
                        onClick = { localFile?.let { openPdf(context, it) } },
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        enabled = localFile != null,
                        contentPadding = ActionButtonPadding,
                    ) {
                        Text(
                            text = stringResource(R.string.open_in_other_app),
                            textAlign = TextAlign.Center,
                            style = labelStyle,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The shared style for the action labels: the button font, scaled down until
 * every single word of every label fits on one line of [textWidth].
 */
@Composable
private fun actionLabelStyle(
    labels: List<String>,
    textWidth: Dp,
): TextStyle {
    // Scaling starts from the labelLarge size and can only shrink the text, never enlarge it.
    val base = MaterialTheme.typography.labelLarge
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Rounding to whole pixels means small dp changes that land on the same pixel width keep the
    // remembered style.
    val widthPx = with(density) { textWidth.roundToPx() }
    // The expensive measuring runs again only when the labels, base style, pixel width or measurer
    // change.
    return remember(labels, base, widthPx, measurer) {
        // Labels may wrap between words but never inside one, so only single words are measured;
        // distinct skips words that appear in more than one label.
        val words = labels.flatMap { labelWords(it) }.distinct()
        // Slightly less than the full width, and never zero.
        val constraints = Constraints(maxWidth = (widthPx * 0.98f).toInt().coerceAtLeast(1))
        // labelScale offers sizes from largest to smallest. A size passes when each word, measured
        // within the width limit, stays on one line, and the first size that passes is returned.
        val factor =
            labelScale { candidate ->
                val style = base.scaledBy(candidate)
                words.all { word ->
                    measurer
                        .measure(
                            text = word,
                            style = style,
                            constraints = constraints,
                        ).lineCount == 1
                }
            }
        // If no size passed, this is the half-size style, which may still wrap a long word.
        base.scaledBy(factor)
    }
}

/**
 * Scaling by exactly 1 returns the receiver unchanged, so at full size the theme style itself is
 * used.
 */
private fun TextStyle.scaledBy(factor: Float): TextStyle =
    if (factor == 1f) {
        this
    } else {
        copy(
            fontSize = fontSize.scaled(factor),
            letterSpacing = letterSpacing.scaled(factor),
            lineHeight = lineHeight.scaled(factor),
        )
    }

/** A label broken into its words. */
internal fun labelWords(label: String): List<String> = label.split(' ', '\n').filter { it.isNotEmpty() }

/**
 * Largest scale, in steps of five percent down from 100 %, at which [fits]
 * accepts; otherwise [MIN_LABEL_PERCENT] percent.
 */
internal fun labelScale(fits: (Float) -> Boolean): Float {
    // Tries 1.00, 0.95, and so on down to 0.55, which is ten calls at most; the first accepted
    // scale ends the search.
    for (percent in 100 downTo MIN_LABEL_PERCENT + 5 step 5) {
        val scale = percent / 100f
        if (fits(scale)) return scale
    }
    // Matches MIN_LABEL_PERCENT expressed as a fraction.
    return 0.5f
}

/** Unspecified sizes stay unspecified. */
private fun TextUnit.scaled(factor: Float): TextUnit =
    if (isUnspecified) this else this * factor

/**
 * The local copy of a fax plus its opened pages: fetches from the box when the
 * cached copy is missing or has the wrong size, and once more if it cannot be
 * opened.
 */
internal fun loadFax(
    context: Context,
    credentials: FritzCredentials,
    file: FaxFile,
): Pair<File, PdfPages> {
    // The cache file is found by fax name, so reopening the same fax reuses the earlier download.
    val local = FaxCache.fileFor(context, file.name)
    // A size that differs from the box's listing counts as a stale or partial copy and is
    // downloaded again.
    if (!local.exists() || local.length() != file.size) {
        fetchFax(credentials, context, file, local)
    }
    // An IOException on open leads to one fresh download and one more open; if that also fails, or
    // the download throws, the exception reaches the caller.
    return try {
        local to PdfPages.open(local)
    } catch (e: IOException) {
        fetchFax(credentials, context, file, local)
        local to PdfPages.open(local)
    }
}

/** Loads the fax from the box into [local]. */
private fun fetchFax(
    credentials: FritzCredentials,
    context: Context,
    file: FaxFile,
    local: File,
) {
    // Writes the download straight into the cache file that loadFax then opens.
    FaxboxSmb(credentials, dir = LocalFaxes.dir(context)).download(file, local)
}

/**
 * Shows one page at its own aspect ratio. The bitmap is rendered on the IO dispatcher, with a
 * spinner while waiting and a message if rendering throws. Double-tap toggles between no zoom and
 * DOUBLE_TAP_ZOOM around the tapped point, and pinch zooms between MIN_ZOOM and MAX_ZOOM. Panning
 * is allowed only while zoomed and is clamped so the page always covers its box.
 */
@Composable
private fun FaxPage(
    pages: PdfPages,
    index: Int,
    renderWidthPx: Int,
) {
    // Keyed on pages and index, so a new document or page starts without a bitmap and without the
    // failed flag.
    var bitmap by remember(pages, index) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(pages, index) { mutableStateOf(false) }
    // Both scale and offset are read inside the graphicsLayer block, so changing them updates the
    // drawn layer.
    val scale = remember { mutableFloatStateOf(MIN_ZOOM) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // The measured box size, which the gesture handlers need to find the center and the pan
    // limits.
    var boxSize by remember { mutableStateOf(IntSize.Zero) }

    // The coroutine is cancelled when the page leaves the composition, and the
    // CancellationException is rethrown rather than marking the page failed.
    LaunchedEffect(pages, index) {
        try {
            // The render result is nullable, and the bitmap stays null in that case.
            bitmap = withContext(Dispatchers.IO) { renderPageBitmap(pages, index, renderWidthPx) }?.asImageBitmap()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any rendering failure, OutOfMemoryError included, marks only this page.
            failed = true
        }
    }

    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                // Each page keeps its own aspect ratio.
                .aspectRatio(pages.aspectRatios[index].toFloat())
                .background(Color.White)
                .onSizeChanged { boxSize = it }
                .clipToBounds()
                .pointerInput(Unit) {
                    // Taps are handled apart from the pinch handler below, so a double-tap works
                    // whether the page is zoomed or not.
                    detectTapGestures(
                        onDoubleTap = { tap ->
                            if (scale.floatValue > MIN_ZOOM) {
                                // A double-tap while zoomed returns to full view and clears the
                                // pan.
                                scale.floatValue = MIN_ZOOM
                                offset = Offset.Zero
                            } else {
                                // graphicsLayer scales around the box center, so the offset is
                                // computed relative to it.
                                val center = Offset(boxSize.width / 2f, boxSize.height / 2f)
                                // With a 1000×1400 box and a tap at (700, 700), the tap is 200 px
                                // right of center; times (1 - 2.5) this gives an offset of -300,
                                // well inside the ±750 limit. The point then sits at 200 × 2.5 -
                                // 300 = 200, where it was.
                                scale.floatValue = DOUBLE_TAP_ZOOM
                                // Keeps the tapped point under the finger.
                                offset = clampOffset(boxSize, (tap - center) * (1f - DOUBLE_TAP_ZOOM), DOUBLE_TAP_ZOOM)
                            }
                        },
                    )
                }.pointerInput(Unit) {
                    // Pinch zooms; panning only while zoomed, so the list still scrolls at 1x.
                    awaitEachGesture {
                        // requireUnconsumed is false, so the gesture is tracked even if another
                        // handler already consumed the first touch.
                        awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent()
                            // Two or more fingers down counts as a pinch, even when the page is at
                            // MIN_ZOOM.
                            val pinching = event.changes.count { it.pressed } > 1
                            if (pinching || scale.floatValue > MIN_ZOOM) {
                                // The zoom multiplies the current scale: 2.0 × 1.1 gives 2.2, and
                                // spreading the fingers further at 5 stays at 5.
                                val newScale = (scale.floatValue * event.calculateZoom()).coerceIn(MIN_ZOOM, MAX_ZOOM)
                                scale.floatValue = newScale
                                offset =
                                    if (newScale <= MIN_ZOOM) {
                                        // Pinching back to MIN_ZOOM resets the pan, so the page
                                        // snaps back into place.
                                        Offset.Zero
                                    } else {
                                        // The pan accumulates on the previous offset and is
                                        // clamped against the new scale, so zooming out also pulls
                                        // the page back inside its limits.
                                        clampOffset(boxSize, offset + event.calculatePan(), newScale)
                                    }
                                // Consuming the changes keeps the LazyColumn from scrolling while
                                // the page is pinched or panned; at 1x with one finger nothing is
                                // consumed and the list scrolls.
                                event.changes.forEach { it.consume() }
                            }
                        } while (event.changes.any { it.pressed })
                    }
                },
    ) {
        // A local copy lets the when smart-cast the delegated bitmap.
        val image = bitmap
        when {
            image != null ->
                Image(
                    bitmap = image,
                    contentDescription = stringResource(R.string.fax_page_description, index + 1),
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // Scaling and translating in the layer changes only the drawing,
                                // so the page keeps its place in the list.
                                scaleX = scale.floatValue
                                scaleY = scale.floatValue
                                translationX = offset.x
                                translationY = offset.y
                            },
                    contentScale = ContentScale.FillWidth,
                )

            // Only this page shows the failure; the other pages keep rendering.
            failed ->
                Text(
                    text = stringResource(R.string.page_render_failed),
                    modifier = Modifier.align(Alignment.Center).padding(16.dp),
                    color = Color.Black,
                    textAlign = TextAlign.Center,
                )

            else -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }
    }
}

/** Limits pan offset so the zoomed page can not be dragged outside the view. */
private fun clampOffset(
    size: IntSize,
    offset: Offset,
    scale: Float,
): Offset {
    // The limit is half the extra size the zoom adds: a 1000 px wide box at scale 2.5 allows ±750
    // px, and at scale 1 the limit is 0, so the offset becomes zero.
    val maxX = size.width * (scale - 1f) / 2f
    val maxY = size.height * (scale - 1f) / 2f
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}
