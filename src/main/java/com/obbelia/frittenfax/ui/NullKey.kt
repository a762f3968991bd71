package com.obbelia.frittenfax.ui

// Liefert für jedes Element null.
object NullKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item, even a non-null one, maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
