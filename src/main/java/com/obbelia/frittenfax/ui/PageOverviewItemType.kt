/*
 * Reports no content type for any index, still reading items[index] first.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.edit.EditPage

private class PageOverviewItemType(
    private val items: List<EditPage>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
