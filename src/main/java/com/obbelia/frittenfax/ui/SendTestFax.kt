package com.obbelia.frittenfax.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.send.TestFax
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Queue a test fax off the main thread, then report the outcome via a toast. */
private suspend fun sendTestFax(
    context: Context,
    onSent: () -> Unit,
    onSettings: () -> Unit,
    settings: MutableState<FaxSettingsData>
) {
    // Any exception while queueing becomes NO_NUMBER, so a failure ends in settings.
    val result = withContext(Dispatchers.IO) {
        runCatching { TestFax.queue(context, settings.value) }
            .getOrDefault(TestFax.Result.NO_NUMBER)
    }
    val message = when (result) {
        TestFax.Result.QUEUED -> R.string.testfax_queued
        TestFax.Result.NO_NUMBER -> R.string.testfax_no_number
        TestFax.Result.NO_SECOND -> R.string.testfax_no_second
        TestFax.Result.SAME -> R.string.testfax_same
    }
    // This runs after `withContext` returns, back on the caller's dispatcher.
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    // Only QUEUED counts as sent. Every other result opens settings.
    if (result == TestFax.Result.QUEUED) onSent() else onSettings()
}
