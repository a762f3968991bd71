/*
 * Writes the form's SIP fax values to settings, reconciles the receive scheduler, and then updates
 * the form's flags. syncReceive follows save, so reconciliation runs after the new values are
 * written.
 */
package com.obbelia.frittenfax.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obbelia.frittenfax.fax.SipFaxSettings
import com.obbelia.frittenfax.phone.T38Mode

/**
 * Persist the SipFax settings + (optionally) the password, then reconcile the
 * receive scheduler with the new settings.
 */
suspend fun saveSipFax(
    settings: SipFaxSettings,
    server: MutableState<String>,
    user: MutableState<String>,
    authUser: MutableState<String>,
    proxy: MutableState<String>,
    secure: MutableState<Boolean>,
    t38: MutableState<T38Mode>,
    receive: MutableState<Boolean>,
    ring: MutableState<String>,
    receiveMobile: MutableState<Boolean>,
    password: MutableState<String>,
    context: Context,
    passwordStored: MutableState<Boolean>,
    saved: MutableState<Boolean>,
) {
    val config = sipFaxConfig(
        server.value, user.value, authUser.value, proxy.value, secure.value, t38.value, receive.value,
        ring.value, receiveMobile.value,
    )
    // An empty field becomes null ("" gives null, "abc" gives "abc"), so save never receives an
    // empty password.
    val pw = password.value.ifEmpty { null }
    settings.save(config, pw)
    syncReceive(context)
    // Only a typed password sets passwordStored, and the field is then cleared so the plain text
    // does not stay in UI state.
    if (password.value.isNotEmpty()) {
        passwordStored.value = true
        password.value = ""
    }
    // saved is set last, after the save and the sync have both finished.
    saved.value = true
}
