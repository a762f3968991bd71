package com.obbelia.frittenfax.ui

/**
 * Lets Compose reuse item compositions across rows of the same kind.
 */
internal class InboxItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> { override fun invoke(i: Int): Any? = contentType(items[i]) }
