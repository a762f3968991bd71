/*
 * Renders a contact's subtitle from its type and number, dropping blank parts, so "Work" with a
 * blank number shows just "Work" with no separator.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ContactDetailsContent(
    private val row: ContactRow,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        Text(
            listOf(row.type, row.number)
                .filter { it.isNotBlank() }
                .joinToString(" · "),
        )
    }
}
