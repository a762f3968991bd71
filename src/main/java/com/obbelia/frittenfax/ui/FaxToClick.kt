package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.fritzbox.CallEntry

/** Click handler that hands a call's number and name on to the fax flow. */
internal fun faxToClick(entry: CallEntry, onFaxTo: (String, String) -> Unit): () -> Unit = {
    onFaxTo(entry.number, entry.name)
}
