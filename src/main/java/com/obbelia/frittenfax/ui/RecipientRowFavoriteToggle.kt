package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.data.Recipient
import com.obbelia.frittenfax.data.RecipientStore

/** Toggles the favorite flag on a recipient through the store. */
internal fun toggleRecipientRowFavorite(store: RecipientStore, recipient: Recipient) =
    store.update { book -> book.toggleFavorite(recipient.number, recipient.name) }
