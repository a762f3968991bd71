package com.obbelia.frittenfax.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.send.TestFax
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    // Queueing runs synchronously; keep it off the main thread. Any failure counts as NO_NUMBER.
    val outcome = withContext(Dispatchers.IO) {
        // Any exception is reported as NO_NUMBER, not as a separate error.
        runCatching { TestFax.queue(context, params) }
            .getOrDefault(TestFax.Result.NO_NUMBER)
    }
    // No else branch, so a new Result value must get its own message here.
    val message = when (outcome) {
        TestFax.Result.QUEUED -> R.string.testfax_queued
        TestFax.Result.NO_NUMBER -> R.string.testfax_no_number
        TestFax.Result.NO_SECOND -> R.string.testfax_no_second
        TestFax.Result.SAME -> R.string.testfax_same
    }
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
