package com.obbelia.frittenfax.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import com.obbelia.frittenfax.R
import java.io.File

/** Zeigt ein PDF der App in einer anderen App ("Öffnen mit …"). */
fun openPdf(context: Context, file: File) {
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(context.pdfUri(file), "application/pdf")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        context.startActivity(
            Intent.createChooser(intent, context.getString(R.string.open_in_other_app)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: ActivityNotFoundException) {
        // Keine App für PDFs: nichts zu tun.
    }
}
