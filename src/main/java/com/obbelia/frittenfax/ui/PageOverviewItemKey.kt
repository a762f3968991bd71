/*
 * Turns an (index, item) key function into an index-only one by looking up items[index].
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.edit.EditPage

private class PageOverviewItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<EditPage>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(index, items[index])
}
