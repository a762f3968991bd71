/*
 * Renders one contact as a list row with name, details and fax and call buttons, then a divider.
 * Unlike the call row, the buttons are always shown and the row is always clickable.
 * ContactRowClickAction picks what a tap does from onCall, the row and onFaxTo.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Eine Zeile der Kontaktlisten: Name, Art und Nummer, Fax- und Anruf-Knopf. */
@Composable
internal fun ContactRowItem(
    row: ContactRow,
    onFaxTo: (String, String) -> Unit,
    onCall: ((String, String) -> Unit)?,
) {
    // Each slot calls the helper and then invokes the composable it returns.
    ListItem(
        headlineContent = { ContactNameContent(row)() },
        supportingContent = { ContactDetailsContent(row)() },
        trailingContent = { ContactButtonsContent(row, onFaxTo, onCall)() },
        modifier = Modifier.clickable(onClick = ContactRowClickAction(onCall, row, onFaxTo)),
    )
    HorizontalDivider()
}
