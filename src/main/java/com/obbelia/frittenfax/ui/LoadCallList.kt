/*
 * Loads the call list on the IO dispatcher, with the same checks in the same order as
 * loadBoxContacts.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.UserTextException
import com.obbelia.frittenfax.demo.DemoMode
import com.obbelia.frittenfax.fax.AccountMode
import com.obbelia.frittenfax.fritzbox.CallEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch the box's call list, or the demo sample when demo mode is on.
 */
internal suspend fun loadCallList(context: Context): Result<List<CallEntry>> = withContext(Dispatchers.IO) {
    runCatching {
        // Missing credentials fail here, so nothing later needs a null check.
        val credentials = CredentialStore(context).load()
            ?: throw UserTextException(R.string.calls_err_not_signed_in, message = "not signed in")
        if (AccountMode.isSipOnly(credentials)) {
            // SIP-only accounts fail with their own message, even if they are also demo
            // credentials.
            throw UserTextException(R.string.calls_sip_only, message = "sip only")
        }
        if (DemoMode.isDemo(credentials)) {
            // Demo mode returns sample calls and skips the box client.
            DemoMode.calls()
        } else {
            // Any exception from the client becomes a failed Result through runCatching.
            withBoxClient(context, credentials) { it.callList(100) }
        }
    }
}
