package com.obbelia.frittenfax.ui

import android.content.Context
import android.text.format.DateFormat
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.FaxJob
import com.obbelia.frittenfax.data.UserTextException
import java.util.Date

/** Text für die Nutzerin: der übersetzte Text eines [UserTextException], sonst die Meldung. */
fun errorText(context: Context, error: Throwable): String =
    if (error is UserTextException) {
        context.getString(error.resId, *error.args.toTypedArray())
    } else {
        error.localizedMessage?.takeIf { it.isNotBlank() } ?: context.getString(R.string.error_generic)
    }

/** Wie [errorText], bei fremden Fehlern mit der Fehlerart davor. */
fun describeError(context: Context, error: Exception): String =
    if (error is UserTextException || error.localizedMessage.isNullOrBlank()) {
        errorText(context, error)
    } else {
        "${error.javaClass.simpleName}: ${error.localizedMessage}"
    }

/** Datum und Uhrzeit in Geräte-Sprache und 12/24-Stunden-Einstellung. */
fun formatFaxDate(context: Context, epochMillis: Long): String {
    val date = Date(epochMillis)
    return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date)
}

/** Empfänger eines Auftrags: der Name, sonst die Nummer. */
fun recipientLabel(job: FaxJob): String = job.recipientName.ifBlank { job.displayNumber }
