package com.obbelia.frittenfax.ui

/**
 * Stable identity for an inbox row so its per-item state survives list re-sorts and
 * refreshes instead of sticking to a position.
 */
internal class InboxItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> { override fun invoke(i: Int): Any = key(items[i]) }
