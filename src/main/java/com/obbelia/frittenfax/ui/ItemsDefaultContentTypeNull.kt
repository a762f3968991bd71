package com.obbelia.frittenfax.ui

/** Standard-Inhaltstyp für items(): liefert immer null. */
private object ItemsDefaultContentTypeNull : (Any?) -> Void? { override fun invoke(item: Any?): Void? = null }
