/*
 * Adds one lazy-list row per contact number, showing name or number, star and chosen state.
 * Tapping adds the number and name to the send draft, then runs the optional picked callback;
 * starring passes number and name to the caller.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.remember

import com.obbelia.frittenfax.data.ContactNumber
import com.obbelia.frittenfax.data.RecipientBook
import com.obbelia.frittenfax.send.SendDraft

internal fun LazyListScope.contactsItemContent(
    contacts: List<ContactNumber>,
    book: RecipientBook,
    isChosen: (String) -> Boolean,
    draft: SendDraft,
    onPicked: (() -> Unit)?,
    onStar: (String, String) -> Unit,
) {
    items(
        count = contacts.size,
        contentType = ContactsItemContentType(ContactsItemNoContentType, contacts),
    ) { index ->
        val contact = contacts[index]
        val isFav = book.isFavorite(contact.number)
        // A blank name, including one of only spaces, falls back to showing the number.
        val line1 = if (contact.name.isBlank()) contact.number else contact.name
        val line2 = contact.number + " \u00b7 " + contact.typeLabel
        val checked = isChosen(contact.number)
        RecipientRow(
            line1,
            line2,
            checked,
            isFav,
            remember(draft, contact, onPicked) {
                {
                    // The draft is updated before onPicked runs, so the callback comes after the
                    // addition.
                    draft.addRecipient(contact.number, contact.name)
                    onPicked?.invoke()
                }
            },
            remember(onStar, contact) { { onStar(contact.number, contact.name) } },
        )
        HorizontalDivider()
    }
}
