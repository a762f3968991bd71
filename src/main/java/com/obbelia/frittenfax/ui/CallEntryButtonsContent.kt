/*
 * Hands a call entry's number and name to the shared fax and call buttons.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.runtime.Composable
import com.obbelia.frittenfax.fritzbox.CallEntry

/**
 * A null onCall is passed on unchanged.
 */
@Composable
internal fun CallEntryButtons(entry: CallEntry, onFaxTo: (String, String) -> Unit, onCall: ((String, String) -> Unit)?) = FaxAndCallButtons(entry.number, entry.name, onFaxTo, onCall)
