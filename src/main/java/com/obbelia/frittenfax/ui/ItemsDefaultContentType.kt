/*
 * Maps a list index to the content type of that item.
 */
package com.obbelia.frittenfax.ui

private class ItemsDefaultContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
