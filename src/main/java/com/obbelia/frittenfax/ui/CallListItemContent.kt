package com.obbelia.frittenfax.ui

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.fritzbox.CallEntry

/** Builds one call-log line: title = resolved caller name ?: number, subtitle = call type,
 *  trailing = fax/call buttons. A row click prefills the fax field. */
private class CallListItemContent(
    private val items: List<CallEntry>,
    private val onFaxTo: (number: String, name: String) -> Unit,
    private val onCall: (number: String, name: String) -> Unit,
    private val context: Context,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val entry = items[i]

        // Call type as text, so incoming/outgoing/missed stay distinguishable.
        val typeLabel = stringResource(
            when (entry.type) {
                // The when is exhaustive, so a new CallEntry.Type value will not compile until it
                // gets a label here.
                CallEntry.Type.INCOMING -> R.string.calls_incoming
                CallEntry.Type.MISSED -> R.string.calls_missed
                CallEntry.Type.OUTGOING -> R.string.calls_outgoing
                CallEntry.Type.REJECTED -> R.string.calls_rejected
                CallEntry.Type.OTHER -> R.string.calls_other
            },
        )
        // Fax/call buttons only when there is a number to use.
        val trailing: @Composable (() -> Unit)? =
            if (entry.number.isBlank()) {
                // Null leaves ListItem's trailing slot empty, so rows without a number show no
                // buttons.
                null
            } else {
                @Composable {
                    FaxAndCallButtons(entry.number, entry.resolvedName, onFaxTo, onCall)
                }
            }
        // The row ignores taps when the number is blank, matching the missing buttons.
        ListItem(
            headlineContent = {
                // Line 1 = resolved caller name (address book) if known, else the number.
                val display = entry.resolvedName.ifBlank { entry.number }
                Text(
                    display,
                    color = if (entry.type ==
                            CallEntry
                                .Type
                                .MISSED
                    ) {
                        // Missed calls get the error color so they stand out from the other types.
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                )
            },
            // The subtitle carries the number (shown again under a name so it stays visible) and the type.
            supportingContent = {
                Text(
                    buildString {
                        // The number is repeated only when a name fills the headline, since the
                        // headline already shows the number otherwise.
                        if (entry.resolvedName.isNotBlank()) append(entry.number).append(" · ")
                        append(typeLabel)
                        // A zero duration adds no segment; an unnamed missed call reads just
                        // "Missed".
                        if (entry.durationSec > 0) append(" · ").append(formatCallDuration(entry.durationSec))
                    },
                )
            },
            trailingContent = trailing,
            modifier =
                Modifier.clickable(
                    enabled = entry.number.isNotBlank(),
                    onClick = { onFaxTo(entry.number, entry.resolvedName) },
                ),
        )
        // A divider follows every row, the last one included.
        HorizontalDivider()
    }
}
