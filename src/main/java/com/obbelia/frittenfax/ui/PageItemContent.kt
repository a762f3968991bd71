/*
 * Renders one entry of a page editor as a card and reports every user action to callbacks, keyed
 * by the entry's current slot index. The caller owns all state: the thumbnail arrives as a
 * MutableState, while rotation, reordering and marking are passed back through onRotate, onMove
 * and onDelete with the index and a step of -1 or 1. The page's deleted flag drives several parts
 * at once: it dims the canvas, shows a label, blocks opening by tap and by button, and swaps the
 * trash tool for an unmark button.
 */
package com.obbelia.frittenfax.ui

import android.graphics.Bitmap

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.edit.EditPage

/** The page card: thumbnail canvas with its overlays, a row of per-page
 *  tools (rotate, move, delete/unmark) and a full-width button that opens
 *  the page. */
@Composable
internal fun PageItemContent(
    pageH: Dp,
    page: EditPage,
    onOpen: (Int) -> Unit,
    index: Int,
    signature: (String) -> Bitmap?,
    thumb: MutableState<Bitmap?>,
    onRotate: (Int, Int) -> Unit,
    onMove: (Int, Int) -> Unit,
    pages: List<EditPage>,
    onDelete: (Int) -> Unit,
) {
    Column(
        modifier = Modifier.padding(8.dp),
    ) {
        Box(
            Modifier.fillMaxWidth().height(pageH),
            contentAlignment = Alignment.Center,
        ) {
            // Reading thumb.value during composition means that assigning a bitmap later
            // recomposes this box; while it is still null, the spinner further down is shown over
            // the canvas.
            val bmp = thumb.value
            PageCanvas(
                thumb = bmp,
                rot = page.rot,
                marks = page.marks,
                signature = signature,
                modifier =
                    Modifier.aspectRatio(aspectOf(bmp, page.rot))
                        .border(1.dp, MaterialTheme.colorScheme.outline)
                        .alpha(if (page.deleted) 0.3f else 1f)
                        .pointerInput(page.deleted, index) {
                            // Keying on page.deleted and index restarts this gesture loop whenever
                            // the flag flips or the page moves, so the check below sees the current
                            // value and a tap opens the page at its current position.
                            awaitEachGesture {
                                // Both waits use the Initial pass, so this handler sees the touch
                                // before any pointer handlers inside PageCanvas do.
                                val down = awaitFirstDown(pass = PointerEventPass.Initial)
                                val up = waitForUpOrCancellation(pass = PointerEventPass.Initial)
                                // up is null when the gesture is cancelled, for example when a
                                // scroll consumes the pointer or the finger leaves the bounds, so
                                // only a completed tap on a page not marked deleted opens it.
                                if (up != null && !page.deleted) {
                                    // Consuming the down and up changes keeps other handlers from
                                    // acting on the same tap a second time.
                                    down.consume(); up.consume(); onOpen(index)
                                }
                            }
                        },
            )
            // The Box centres its children and draws them in order, so this label lies on top of
            // the dimmed canvas.
            if (page.deleted) {
                Text(
                    stringResource(R.string.pe_removed),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (bmp == null) {
                CircularProgressIndicator(
                    Modifier.size(32.dp),
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                // Slot position, plus the source page number when the page
                // no longer sits at its original position.
                buildString {
                    // Both numbers are shown 1-based: a page in slot index 2 that came from src 0
                    // shows 3 as its position and 1 as its original.
                    append(stringResource(R.string.pe_page, index + 1))
                    if (page.src != index) {
                        append(" ").append(stringResource(R.string.pe_orig, page.src + 1))
                    }
                },
                Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
            )
            // The rotate tools pass only a direction, -1 for left and 1 for right, and the caller
            // applies the turn.
            SmallTool(
                "⟲",
                stringResource(R.string.pe_rot_left),
                onClick = { onRotate(index, -1) },
            )
            SmallTool(
                "⟳",
                stringResource(R.string.pe_rot_right),
                onClick = { onRotate(index, 1) },
            )
            // The move tools are disabled at the ends of the list, so these buttons never request
            // a step past either edge. With three pages, slot 0 cannot move left and slot 2
            // (pages.lastIndex) cannot move right.
            SmallTool(
                "◀",
                stringResource(R.string.pe_move_left),
                onClick = { onMove(index, -1) },
                enabled = index > 0,
            )
            SmallTool(
                "▶",
                stringResource(R.string.pe_move_right),
                onClick = { onMove(index, 1) },
                enabled = index < pages.lastIndex,
            )
            // Both branches call the same onDelete(index) with no flag, so the caller has to tell
            // from the page's own state whether it is marking or unmarking.
            if (page.deleted) {
                OutlinedButton(
                    onClick = { onDelete(index) },
                    contentPadding = PaddingValues(horizontal = 6.dp),
                ) { Text(stringResource(R.string.pe_unmark)) }
            } else {
                SmallTool(
                    "🗑",
                    stringResource(R.string.pe_delete),
                    onClick = { onDelete(index) },
                )
            }
        }
        // The button is disabled for deleted pages, which matches the tap check on the canvas, so
        // neither path opens a page that is marked for removal.
        Button(
            onClick = { onOpen(index) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !page.deleted,
        ) { Text(stringResource(R.string.pe_open)) }
    }
}
