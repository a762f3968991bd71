package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.data.RecipientStore

/** Toggles the favorite flag on any number+name pair through the store. */
internal fun toggleRecipientNumberFavorite(store: RecipientStore, number: String, name: String) =
    store.update { book -> book.toggleFavorite(number, name) }
