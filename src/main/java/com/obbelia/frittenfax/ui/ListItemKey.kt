/*
 * Turns an index into a key by applying key to that list element.
 */
package com.obbelia.frittenfax.ui

class ListItemKey(private val key: (Any?) -> Any?, private val list: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(it: Int): Any? = key(list.get(it))
}
