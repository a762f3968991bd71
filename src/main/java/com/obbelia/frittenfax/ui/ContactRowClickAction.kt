package com.obbelia.frittenfax.ui

internal class ContactRowClickAction(
    private val onCall: ((String, String) -> Unit)?,
    private val row: ContactRow,
    private val onFaxTo: (String, String) -> Unit,
) : () -> Unit {
    /**
     * The number is passed first and the name second, whichever callback runs.
     */
    override fun invoke() {
        // Tap calls when a call action is given, otherwise it prefills the fax field.
        (onCall ?: onFaxTo)(row.number, row.name)
    }
}
