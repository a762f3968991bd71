/*
 * Renders one cell of the page overview grid. It takes the page at the given index and shows its
 * cached thumbnail right away, loading the thumbnail when it is missing. It then wraps the page
 * controls in a full-width card.
 */
package com.obbelia.frittenfax.ui

import android.graphics.Bitmap
import android.util.LruCache
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.obbelia.frittenfax.edit.EditPage
import com.obbelia.frittenfax.send.DraftDocument

private class PageOverviewItemContent(
    private val items: List<EditPage>,
    private val document: DraftDocument,
    private val renderW: Int,
    private val thumbs: LruCache<Int, Bitmap>,
    private val pageH: Dp,
    private val onOpen: (Int) -> Unit,
    private val signature: (String) -> Bitmap?,
    private val onRotate: (Int, Int) -> Unit,
    private val onMove: (Int, Int) -> Unit,
    private val pages: List<EditPage>,
    private val onDelete: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) = run {
            val p = items[index]
            // Keyed on p.src, so a cell that is reused for another page starts from that page's
            // cached bitmap, which may be null.
            val bmp = remember(p.src) { mutableStateOf(thumbs[p.src]) }
            // Runs again whenever p.src changes, with the cache, page, state holder and render
            // width.
            LaunchedEffect(p.src) { loadPageThumbnail(thumbs, p, bmp, document, renderW) }
            FaxCard(modifier = Modifier.fillMaxWidth()) {
                PageItemContent(pageH, p, onOpen, index, signature, bmp, onRotate, onMove, pages, onDelete)
            }
    }
}
