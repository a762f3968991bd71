/*
 * Loads the phonebook on the IO dispatcher and returns any thrown failure inside the Result
 * instead of throwing it.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.UserTextException
import com.obbelia.frittenfax.demo.DemoMode
import com.obbelia.frittenfax.fax.AccountMode
import com.obbelia.frittenfax.fritzbox.BoxContact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch the box's phonebook over TR-064, or the demo sample when demo mode is
 * on.
 */
internal suspend fun loadBoxContacts(
    context: Context,
): Result<List<BoxContact>> = withContext(Dispatchers.IO) {
    runCatching {
        // With no stored credentials, this fails with a user-facing not-signed-in message.
        val credentials = CredentialStore(context).load()
            ?: throw UserTextException(R.string.calls_err_not_signed_in, message = "not signed in")
        // SIP-only accounts are rejected before the demo check or any box access.
        if (AccountMode.isSipOnly(credentials)) {
            throw UserTextException(R.string.calls_sip_only, message = "sip only")
        }
        if (DemoMode.isDemo(credentials)) {
            // Demo credentials get sample contacts without going through the box client.
            DemoMode.phonebook()
        } else {
            // The phonebook from the client that withBoxClient opens for these credentials becomes
            // the success value.
            withBoxClient(context, credentials) { it.phonebook() }
        }
    }
}
