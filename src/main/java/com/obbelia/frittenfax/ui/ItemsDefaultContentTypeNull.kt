package com.obbelia.frittenfax.ui

/** Standard-Inhaltstyp für items(): liefert immer null. */
private object ItemsDefaultKeyNull : (Any?) -> Void? { override fun invoke(p1: Any?): Void? = null }
