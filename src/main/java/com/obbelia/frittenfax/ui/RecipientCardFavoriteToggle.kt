package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.data.Recipient
import com.obbelia.frittenfax.data.RecipientStore

/** Toggles a recipient's favorite flag through the store. */
internal fun toggleRecipientCardFavorite(store: RecipientStore, recipient: Recipient) =
    store.update { book -> book.toggleFavorite(recipient.number, recipient.name) }
