/*
 * Draws one contact row of a lazy list by index: the name (or the number when the name is blank)
 * as headline, type and number as subtitle, FaxAndCallButtons as trailing content, then a divider.
 * A row tap goes to onCall if it is set, else to onFaxTo.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class ContactItemContent(
    private val items: List<ContactRow>,
    private val onCall: ((String, String) -> Unit)?,
    private val onFaxTo: (String, String) -> Unit,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is outside items, so the list must only pass indices from 0 until
        // items.size.
        val row = items[i]
        // Unlike the call-log row, this click stays enabled even when the number is blank.
        ListItem(
            modifier =
                Modifier.clickable {
                    // Tap calls when a call action is given, otherwise it prefills the fax field.
                    (onCall ?: onFaxTo)(row.number, row.name)
                },
            headlineContent = { Text(row.name.ifBlank { row.number }) },
            supportingContent = {
                Text(
                    listOf(
                        row.type,
                        row.number,
                    )
                        .filter { s -> s.isNotBlank() }
                        .joinToString(" · "),
                )
            },
            trailingContent = { FaxAndCallButtons(row.number, row.name, onFaxTo, onCall) },
        )
        HorizontalDivider()
    }
}
