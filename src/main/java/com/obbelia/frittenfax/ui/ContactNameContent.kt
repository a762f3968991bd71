/*
 * Shows a contact's name as its headline, falling back to the number when the name is blank.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ContactNameContent(
    private val row: ContactRow,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        Text(row.name.ifBlank { row.number })
    }
}
