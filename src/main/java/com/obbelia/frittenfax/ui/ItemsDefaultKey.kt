/*
 * Maps a list index to the key produced for that item.
 */
package com.obbelia.frittenfax.ui

private class ItemsDefaultKey(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = this.key(this.items[index])
}
