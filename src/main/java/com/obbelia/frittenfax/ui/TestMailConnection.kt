/*
 * Sends a test mail on the IO dispatcher and turns the outcome into a status message. If the test
 * reached a host other than the configured one, that host is copied into config state. Busy state
 * is cleared after the message is set, on success and on failure.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.mail.MailConfig
import com.obbelia.frittenfax.mail.MailForwarder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun testMailConnection(
    context: Context,
    config: MailConfig,
    hostChanged: String,
    testOk: String,
    configState: MutableState<MailConfig>,
    failedFormat: String,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    // runCatching turns any exception from sendTest into a failed Result, so the fold below builds
    // an error message instead of throwing.
    val result = withContext(Dispatchers.IO) { runCatching { MailForwarder.sendTest(context, config) } }
    val msg =
        result.fold(
            onSuccess = { host ->
                // The test reports the host it reached; take it over if it differs from the configured one.
                if (host != config.host) {
                    configState.value = configState.value.copy(host = host)
                    // Every %s in hostChanged is replaced with the reached host.
                    hostChanged.replace("%s", host)
                } else {
                    testOk
                }
            },
            onFailure = { error -> failedFormat.replace("%s", errorText(context, error)) },
        )
    messageState.value = msg
    busyState.value = false
}
