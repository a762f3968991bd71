package com.obbelia.frittenfax.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.license.LicenseReason
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Liest den Inhalt der gewählten Schlüsseldatei ein und stellt ihn ins
 * Eingabefeld; schlägt das Lesen fehl, wird ein Hinweis angezeigt.
 */
suspend fun importKeyFile(
    context: Context,
    uri: Uri,
    text: MutableState<String>,
    reason: MutableState<LicenseReason?>
) {
    // File reading runs on IO; the Toast and state writes follow on the caller's context.
    val content = withContext(Dispatchers.IO) { readText(context, uri) }
    // Null means reading failed; the field and any shown reason stay unchanged.
    if (content == null) {
        Toast.makeText(context, R.string.key_file_failed, Toast.LENGTH_LONG).show()
    } else {
        text.value = content
        reason.value = null // Fehlergrund zurücksetzen
    }
}
