/*
 * Builds one line of call details by joining the non-blank parts with a middle dot.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obbelia.frittenfax.fritzbox.CallEntry

@Composable
internal fun CallDetailsText(kind: String, entry: CallEntry, context: Context) {
    // The number is listed only when a name exists, since the name slot shows it otherwise. Blank
    // device or duration is dropped, so "kind · date" can result.
    val parts = listOfNotNull(
        kind,
        entry.number.takeIf { entry.name.isNotBlank() && it.isNotBlank() },
        entry.device.takeIf { it.isNotBlank() },
        formatBoxDate(context, entry.date),
        entry.duration.takeIf { it.isNotBlank() },
    )
    Text(parts.joinToString(separator = " · "))
}
