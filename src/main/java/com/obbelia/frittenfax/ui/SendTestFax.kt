package com.obbelia.frittenfax.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.FaxSettings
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
    val result = queueTestFax(context, settings.value)
    // Only QUEUED counts as sent. Every other result opens settings.
    if (result == TestFax.Result.QUEUED) onSent() else onSettings()
}

/**
 * Saves the Calling and Test numbers first (so what is queued is what was entered), then queues a
 * test fax and shows the outcome as a toast.
 */
suspend fun sendTestFax(
    store: FaxSettings,
    context: Context,
    callingState: MutableState<String>,
    testNumberState: MutableState<String>,
) {
    // Every other setting keeps its stored value; only the two numbers come from the screen.
    val current = store.load()
    val params = current.copy(
        callingNumber = callingState.value,
        testNumber = testNumberState.value,
    ).sanitized()
    // Saved before queueing, so the queued fax uses the same values the fields now show.
    store.save(params)
    callingState.value = params.callingNumber
    testNumberState.value = params.testNumber
    queueTestFax(context, params)
}

/** Queues the test fax and shows the outcome as a long toast; the result goes back to the caller. */
private suspend fun queueTestFax(context: Context, settings: FaxSettingsData): TestFax.Result {
    // Queueing runs synchronously; keep it off the main thread. Any exception is reported as
    // NO_NUMBER, so a failure ends in settings.
    val result = withContext(Dispatchers.IO) {
        runCatching { TestFax.queue(context, settings) }
            .getOrDefault(TestFax.Result.NO_NUMBER)
    }
    // No else branch, so a new Result value must get its own message here.
    val message = when (result) {
        TestFax.Result.QUEUED -> R.string.testfax_queued
        TestFax.Result.NO_NUMBER -> R.string.testfax_no_number
        TestFax.Result.NO_SECOND -> R.string.testfax_no_second
        TestFax.Result.SAME -> R.string.testfax_same
    }
    // This runs after `withContext` returns, back on the caller's dispatcher.
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    return result
}
