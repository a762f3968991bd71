/*
 * Adds one lazy-list row per saved recipient, with its title, chosen state and stored favorite
 * flag. Tap and star each pass the whole recipient to the caller. Unlike the contact rows, this
 * function changes no draft itself.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.remember

import com.obbelia.frittenfax.data.Recipient

internal fun LazyListScope.recipientItemContent(
    recipients: List<Recipient>,
    isChosen: (String) -> Boolean,
    onPick: (Recipient) -> Unit,
    onStar: (Recipient) -> Unit,
) {
    items(
        count = recipients.size,
        contentType = RecipientItemContentType(RecipientItemNoContentType, recipients),
    ) { index ->
        val r = recipients[index]
        val line1 = r.title
        // The number is shown as a second line only when a name is the title.
        val line2 = if (r.name.isNotBlank()) r.number else ""
        val checked = isChosen(r.number)
        val isFav = r.favorite
        // Click lambdas are remembered per callback and recipient, so a row keeps the same lambda
        // until either one changes.
        RecipientRow(
            line1,
            line2,
            checked,
            isFav,
            remember(onPick, r) { { onPick(r) } },
            remember(onStar, r) { { onStar(r) } },
        )
        HorizontalDivider()
    }
}
