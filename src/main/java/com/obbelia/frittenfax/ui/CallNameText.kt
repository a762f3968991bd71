package com.obbelia.frittenfax.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obbelia.frittenfax.fritzbox.CallEntry

/** Shows the caller's name, else the number, else a dash. */
@Composable
internal fun CallNameText(entry: CallEntry) {
    // Blank or whitespace-only values count as missing at both levels.
    Text(entry.name.ifBlank { entry.number.ifBlank { "—" } })
}
