package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.phone.PhoneSettings

private suspend fun loadSipSettingsFromPhone(
    context: Context,
    server: MutableState<String>,
    user: MutableState<String>,
    authUser: MutableState<String>,
    proxy: MutableState<String>,
    secure: MutableState<Boolean>,
    password: MutableState<String>,
    saved: MutableState<Boolean>,
    result: MutableState<String>,
) {
    val s = PhoneSettings(context)
    val ps = s.load()
    // Only a complete phone SIP set overwrites the fields. Otherwise they stay as typed and only
    // the result message is set.
    if (ps.sipComplete) {
        server.value = ps.sipServer; user.value = ps.sipUser; authUser.value = ps.sipAuthUser
        proxy.value = ps.sipProxy; secure.value = ps.sipSecure; password.value = ps.sipPassword
        // Marks the freshly loaded values as not yet saved.
        saved.value = false
    } else {
        result.value = context.getString(R.string.sipfax_from_phone_none)
    }
}
