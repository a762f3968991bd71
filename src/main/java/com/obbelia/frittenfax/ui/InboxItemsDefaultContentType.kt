package com.obbelia.frittenfax.ui

/** Default content type for inbox items: none, whatever the item. */
internal object InboxItemsDefaultContentType : Function1<Any?, Any?> { override fun invoke(item: Any?): Any? = null }
