/*
 * Supplies a contact row's trailing content by passing its number and name, plus both actions, to
 * FaxAndCallButtons; onCall may be null.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.runtime.Composable

internal class ContactButtonsContent(
    private val row: ContactRow,
    private val onFaxTo: (String, String) -> Unit,
    private val onCall: ((String, String) -> Unit)?,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        FaxAndCallButtons(row.number, row.name, onFaxTo, onCall)
    }
}
