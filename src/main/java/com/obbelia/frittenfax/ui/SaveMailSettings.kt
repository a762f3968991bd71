/*
 * Saves the mail config and preferences, then reloads the config so UI state shows what the store
 * returns. It also picks the status message to show.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.mail.MailConfig
import com.obbelia.frittenfax.mail.MailPreferences
import com.obbelia.frittenfax.mail.MailPrefs
import com.obbelia.frittenfax.mail.MailStore

suspend fun saveMailSettings(
    store: MailStore,
    config: MailConfig,
    prefsStore: MailPrefs,
    forwardAllowed: Boolean,
    incomplete: String,
    saved: String,
    prefsState: MutableState<MailPreferences>,
    configState: MutableState<MailConfig>,
    portState: MutableState<String>,
    messageState: MutableState<String>,
) {
    store.save(config)
    prefsStore.save(prefsState.value)
    configState.value = store.load()
    // The port field is text, so it is rebuilt from the reloaded config.
    portState.value = configState.value.port.toString()
    // Reports incomplete only when forwarding is both enabled and allowed but the stored config
    // fails isComplete; otherwise it reports saved.
    messageState.value =
        if (configState.value.enabled && forwardAllowed && !configState.value.isComplete()) {
            incomplete
        } else {
            saved
        }
}
