/*
 * Lets a grid call an item-aware span function with just scope and index, fetching the item as
 * items[index]; an out-of-range index throws.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.obbelia.frittenfax.edit.EditPage

private class PageOverviewItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Any) -> GridItemSpan,
    private val items: List<EditPage>,
) : ((LazyGridItemSpanScope, Int) -> GridItemSpan) {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, index, items[index])
}
