/*
 * Returns the recipient book read from the given store, unchanged.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.data.RecipientBook
import com.obbelia.frittenfax.data.RecipientStore

internal fun loadRecipientBook(store: RecipientStore): RecipientBook = store.load()
