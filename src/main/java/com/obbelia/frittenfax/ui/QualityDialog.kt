/*
 * Shows a Compose dialog for editing one document's fax quality (mode, brightness, contrast)
 * beside a live preview, plus a short text label for a quality value. QualityDialog keeps the
 * working FaxQuality in local state. QualityControls and LabeledSlider are stateless: they report
 * edits as copies of that value through callbacks, and each new value restarts a keyed effect that
 * waits 250 ms and then renders a preview bitmap with FaxPdfBuilder.qualityPreview off the main
 * thread. QualityPreview draws the latest bitmap in a page-shaped frame, with a spinner while a
 * render is pending. The edited value leaves the dialog only through onDone when Apply is pressed;
 * Cancel and outside dismissal call onDismiss and drop it.
 */
package com.obbelia.frittenfax.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.fax.FaxQuality
import com.obbelia.frittenfax.fax.QualityMode
import com.obbelia.frittenfax.send.DraftDocument
import com.obbelia.frittenfax.send.FaxPdfBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/** Short label describing a quality setting. */
@Composable
fun qualityValue(q: FaxQuality): String {
    // Any mode other than PHOTO falls back to the text label.
    val base = stringResource(
        if (q.mode == QualityMode.PHOTO) R.string.quality_photo else R.string.quality_text,
    )
    // Any nonzero slider wraps the mode label in the adjusted format, e.g. bright 10 with contrast
    // 0 still counts as adjusted; only 0/0 shows the bare mode name.
    return if (q.bright != 0 || q.contrast != 0) {
        stringResource(R.string.quality_adjusted, base)
    } else {
        base
    }
}

/**
 * Per-document quality editor. The live preview is re-rendered whenever the
 * settings change (debounced). Wide screens put controls and preview side by
 * side, compact screens stack the preview above the controls.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun QualityDialog(
    doc: DraftDocument,
    initial: FaxQuality,
    onDone: (FaxQuality) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so initial is read only on first composition; a different initial
    // passed later is ignored while the dialog stays composed.
    var quality by remember { mutableStateOf(initial) }
    // Stays null until the first render finishes, and becomes null again whenever a render throws.
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    // Starts true because the effect below begins rendering as soon as the dialog opens.
    var busy by remember { mutableStateOf(true) }

    // Debounced re-render: the 250 ms delay coalesces a slider drag into a
    // single render instead of one per tick.
    LaunchedEffect(quality) {
        // A new quality cancels the previous run, usually inside the delay, so busy stays true
        // until some run actually finishes and only the last value gets rendered.
        busy = true
        delay(250)
        // runCatching turns any render failure into null, which replaces the old bitmap with an
        // empty page rather than keeping a stale preview.
        preview = withContext(Dispatchers.Default) {
            runCatching { FaxPdfBuilder.qualityPreview(doc, quality) }.getOrNull()
        }
        busy = false
    }

    val configuration = LocalConfiguration.current
    // Widths of 600 dp and up get the side-by-side layout; anything narrower stacks.
    val wide = configuration.screenWidthDp >= 600
    // Leaves room for the title, hint and buttons, clamped to 220..720 dp; e.g. 800 dp tall gives
    // 570 dp, 400 dp gives 220 dp, 1200 dp gives 720 dp.
    val previewHeight = (configuration.screenHeightDp - 230).coerceIn(220, 720).dp

    // Platform default width is off so the Surface's widthIn cap of 900 or 560 dp decides the
    // width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .padding(16.dp)
                .widthIn(max = if (wide) 900.dp else 560.dp)
                .fillMaxWidth(),
            shape = MaterialTheme.shapes.extraLarge,
            tonalElevation = 6.dp,
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(stringResource(R.string.quality_title), style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.quality_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))
                // Takes a modifier so each layout can size and scroll the controls differently;
                // every edit writes quality and so restarts the preview effect.
                val controlsSlot = @Composable { modifier: Modifier ->
                    QualityControls(quality, { quality = it }, modifier)
                }
                // Used only by the compact layout; the wide layout calls QualityPreview directly
                // so it can pass heightFirst.
                val previewSlot = @Composable { modifier: Modifier ->
                    QualityPreview(
                        bitmap = preview,
                        busy = busy,
                        modifier = modifier,
                    )
                }
                if (wide) {
                    // fill = false lets this row shrink below its share, keeping the button row
                    // visible when the dialog is height-limited.
                    Row(
                        modifier = Modifier.weight(1f, fill = false),
                        horizontalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        // The controls get the same fixed height as the preview and scroll on
                        // their own if they do not fit.
                        controlsSlot.invoke(
                            Modifier.weight(1f).height(previewHeight).verticalScroll(rememberScrollState()),
                        )
                        Box(Modifier.weight(1f).height(previewHeight), contentAlignment = Alignment.Center) {
                            // With heightFirst the page ratio is solved from the available height,
                            // so the page fills the box height and is centred horizontally within
                            // its half.
                            QualityPreview(
                                bitmap = preview,
                                busy = busy,
                                modifier = Modifier.fillMaxHeight(),
                                heightFirst = true,
                            )
                        }
                    }
                } else {
                    // In the compact layout the whole preview-plus-controls column scrolls, with
                    // the preview at 60 % of the width.
                    Column(
                        modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        previewSlot.invoke(Modifier.fillMaxWidth(0.6f).align(Alignment.CenterHorizontally))
                        controlsSlot.invoke(Modifier.fillMaxWidth())
                    }
                }
                Spacer(Modifier.height(12.dp))
                // FlowRow wraps the buttons onto a new line when they do not fit, keeping them
                // right-aligned.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
                ) {
                    // Reset only restores FaxQuality() defaults and re-renders; the dialog stays
                    // open and nothing is reported.
                    TextButton(onClick = { quality = FaxQuality() }) {
                        Text(stringResource(R.string.quality_reset))
                    }
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
                    // Only this button hands the edited value out; nothing here hides the dialog,
                    // so closing it is left to the caller.
                    Button(onClick = { onDone(quality) }) { Text(stringResource(R.string.quality_apply)) }
                }
            }
        }
    }
}

/** Mode choice plus the two sliders, shared by both layouts. */
@Composable
private fun QualityControls(quality: FaxQuality, onChange: (FaxQuality) -> Unit, modifier: Modifier) {
    // The mode choice and both sliders are stateless: they read quality and emit modified copies,
    // never holding their own state.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            stringResource(R.string.quality_mode),
            style = MaterialTheme.typography.labelMedium,
        )
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // One segment per QualityMode entry in declaration order; index and size choose the
            // rounded shape for first, middle and last segments.
            QualityMode.entries.forEachIndexed { index, mode ->
                SegmentedButton(
                    selected = quality.mode == mode,
                    onClick = { onChange(quality.copy(mode = mode)) },
                    shape = SegmentedButtonDefaults.itemShape(index, QualityMode.entries.size),
                    colors = faxSegmentedButtonColors(),
                ) {
                    Text(
                        stringResource(
                            if (mode == QualityMode.PHOTO) R.string.quality_photo else R.string.quality_text,
                        ),
                    )
                }
            }
        }
        // The hint text follows the currently selected mode.
        Text(
            stringResource(
                if (quality.mode == QualityMode.PHOTO) R.string.quality_photo_hint
                else R.string.quality_text_hint,
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))
        LabeledSlider(
            title = stringResource(R.string.quality_bright),
            value = quality.bright,
            left = stringResource(R.string.quality_darker),
            right = stringResource(R.string.quality_lighter),
            onChange = { onChange(quality.copy(bright = it)) },
        )
        LabeledSlider(
            title = stringResource(R.string.quality_contrast),
            value = quality.contrast,
            left = stringResource(R.string.quality_softer),
            right = stringResource(R.string.quality_stronger),
            onChange = { onChange(quality.copy(contrast = it)) },
        )
    }
}

/**
 * The slider has 19 inner steps, i.e. 21 stops from -100 to 100 ten apart, and the callback rounds
 * again so any float maps to a multiple of 10, e.g. 37f becomes 3.7, rounds to 4, and emits 40.
 */
@Composable
private fun LabeledSlider(
    title: String,
    value: Int,
    left: String,
    right: String,
    onChange: (Int) -> Unit,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
            // Positive values get an explicit plus sign; negatives already carry a minus and zero
            // shows as plain 0.
            Text("${if (value > 0) "+" else ""}$value", fontWeight = FontWeight.SemiBold)
        }
        // Snap to steps of 10 within -100..100.
        Slider(
            value = value.toFloat(),
            onValueChange = { onChange((it / 10f).roundToInt() * 10) },
            valueRange = -100f..100f,
            steps = 19,
        )
        // The left label takes all spare width, which pushes the right label to the far end under
        // the slider's maximum.
        Row {
            Text(
                left,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            Text(
                right,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Keeps the frame at a fixed page aspect ratio; heightFirst decides whether that ratio is fitted
 * against the height constraint before the width.
 */
@Composable
private fun QualityPreview(bitmap: Bitmap?, busy: Boolean, modifier: Modifier, heightFirst: Boolean = false) {
    val description = stringResource(R.string.quality_preview)
    // A page-shaped box so the page edges stay visible regardless of bitmap size.
    Box(
        modifier = modifier
            .aspectRatio(0.70665085f, heightFirst)
            .background(Color.White)
            .border(1.dp, MaterialTheme.colorScheme.outline),
        contentAlignment = Alignment.Center,
    ) {
        // With no bitmap the frame stays a blank white page.
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = description,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // Drawn after the image, so the spinner sits on top of the previous bitmap while a new
        // render is pending.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(32.dp))
        }
    }
}
