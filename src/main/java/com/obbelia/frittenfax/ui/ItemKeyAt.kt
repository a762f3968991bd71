package com.obbelia.frittenfax.ui

// Liefert den Schlüssel des Elements an der gegebenen Position.
class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is called.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
