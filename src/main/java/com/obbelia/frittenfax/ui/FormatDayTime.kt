package com.obbelia.frittenfax.ui

import android.content.Context
import android.text.format.DateUtils

/** Datum und Uhrzeit [millis] kurz im Format des Geräts, z. B. "17.12.2026, 13:45". */
fun formatDayTime(context: Context, millis: Long): String =
    DateUtils.formatDateTime(
        context,
        millis,
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_NUMERIC_DATE or
            DateUtils.FORMAT_SHOW_YEAR,
    )
