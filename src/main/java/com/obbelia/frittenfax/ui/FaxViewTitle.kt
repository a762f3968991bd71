/*
 * Builds the fax viewer title from the sender number found in the file name, formatted for display
 * or replaced by the localized "unknown sender" text, joined with the formatted receive time.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.fax.FaxFileName
import com.obbelia.frittenfax.fax.FaxNumbers
import com.obbelia.frittenfax.fritzbox.FaxFile

/** Titel der Fax-Ansicht: die Nummer des Absenders und der Empfangszeitpunkt. */
fun faxViewTitle(context: Context, fax: FaxFile): String {
    // When FaxFileName.senderNumber finds no number in the name, the let block is skipped and the
    // elvis operator supplies the unknown-sender string. Either way, the result is followed by " ·
    // " and the date.
    val sender = FaxFileName.senderNumber(fax.name)?.let { FaxNumbers.display(it) }
        ?: context.getString(R.string.inbox_unknown_sender)
    return sender + " · " + formatFaxDate(context, fax.modified)
}
