package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.license.LicenseReason
import com.obbelia.frittenfax.license.LicenseStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prüft, was im Eingabefeld steht. Bei Gültigkeit wird der Text an
 * [LicenseInput] übergeben und der Dialog geschlossen, sonst wird der
 * Ablehnungsgrund gesetzt.
 */
suspend fun verifyKeyEntry(
    context: Context,
    text: MutableState<String>,
    reason: MutableState<LicenseReason?>,
    onDismiss: () -> Unit
) {
    // Only the preview runs on IO; the state updates below run back on the caller's context.
    val info = withContext(Dispatchers.IO) {
        LicenseStore(context).preview(text.value)
    }
    if (info.valid) {
        LicenseInput.offer(text.value)
        // The key is offered before the dialog is dismissed.
        onDismiss()
    } else {
        reason.value = info.reason
    }
}
