/*
 * Renders one call-log entry as a list row followed by a divider. The call type selects the kind
 * label, which CallDetailsText shows along with the entry. The buttons and the row click apply
 * only when the entry has a number, and a click faxes to that number.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.fritzbox.CallEntry

/** Eine Zeile der Anrufliste: Name, Art und Einzelheiten, Fax- und Anruf-Knopf; Tippen faxt an die Nummer. */
@Composable
internal fun CallRowItem(
    entry: CallEntry,
    context: Context,
    onFaxTo: (String, String) -> Unit,
    onCall: ((String, String) -> Unit)?,
) {
    // Each call type maps to its own label string; a type added later also needs a branch here.
    val kind = stringResource(
        when (entry.type) {
            CallEntry.Type.INCOMING -> R.string.calls_incoming
            CallEntry.Type.MISSED -> R.string.calls_missed
            CallEntry.Type.OUTGOING -> R.string.calls_outgoing
            CallEntry.Type.REJECTED -> R.string.calls_rejected
            CallEntry.Type.OTHER -> R.string.calls_other
        },
    )
    // Without a number there is nothing to fax or call, so the trailing buttons are left out and
    // the click is disabled.
    val hasNumber = entry.number.isNotBlank()
    ListItem(
        headlineContent = { CallNameText(entry) },
        supportingContent = { CallDetailsText(kind, entry, context) },
        trailingContent = if (hasNumber) ({ CallEntryButtons(entry, onFaxTo, onCall) }) else null,
        modifier = Modifier.clickable(enabled = hasNumber, onClick = faxToClick(entry, onFaxTo)),
    )
    HorizontalDivider()
}
