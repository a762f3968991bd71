package com.obbelia.frittenfax.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import com.obbelia.frittenfax.R
import java.io.File

/** Teilt ein PDF der App mit einer anderen App. */
fun sharePdf(context: Context, file: File) {
    val uri = context.pdfUri(file)
    val intent = Intent(Intent.ACTION_SEND)
        .setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.clipData = ClipData.newRawUri(file.name, uri)
    try {
        context.startActivity(
            Intent.createChooser(intent, context.getString(R.string.share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (_: ActivityNotFoundException) {
        // Keine App zum Teilen: nichts zu tun.
    }
}
