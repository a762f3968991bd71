package com.obbelia.frittenfax.ui

// Liefert den Inhaltstyp des Elements an der gegebenen Position.
class ContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * Null from contentType passes through; an out-of-range index throws first.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
