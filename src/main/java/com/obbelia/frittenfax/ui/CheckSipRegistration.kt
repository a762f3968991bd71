/*
 * Builds a SIP fax configuration from the form's current state values, runs a registration check
 * on the IO dispatcher, and writes the returned text into result. testing is cleared only after
 * result is set.
 */
package com.obbelia.frittenfax.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.fax.SipFaxSettings
import com.obbelia.frittenfax.fax.sipDnsServers
import com.obbelia.frittenfax.phone.T38Mode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Run a registration check off the main thread using the typed values,
 * falling back to the stored password for a blank field, and show the result.
 */
suspend fun checkSipRegistration(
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
    result: MutableState<String?>,
    testing: MutableState<Boolean>,
) {
    // An empty field falls back to settings.password(), while any non-empty typed value, even
    // spaces, is used as is.
    val pw = if (password.value.isNotEmpty()) password.value else settings.password()
    // Building the config and running the check both happen on Dispatchers.IO, and the block's
    // value becomes checked.
    val checked = withContext(Dispatchers.IO) {
        val config = sipFaxConfig(
            server.value, user.value, authUser.value, proxy.value, secure.value, t38.value, receive.value,
            ring.value, receiveMobile.value,
        )
        // The NAT message comes from string resources, and the DNS servers are passed as a lambda
        // rather than a list.
        checkRegistration(config, pw, context.getString(R.string.sipfax_check_nat)) {
            sipDnsServers(context)
        }
    }
    // These state writes run back on the caller's dispatcher once withContext returns.
    result.value = checked
    testing.value = false
}
