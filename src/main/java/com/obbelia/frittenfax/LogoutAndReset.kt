package com.obbelia.frittenfax

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.data.Session
import com.obbelia.frittenfax.fritzbox.FaxFile
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.security.AppLock
import com.obbelia.frittenfax.send.SendDraft
import com.obbelia.frittenfax.ui.SendStart
import com.obbelia.frittenfax.widget.FaxWidget
import com.obbelia.frittenfax.widget.Shortcuts

/**
 * Log out: end the session, reset the app lock, remove the launcher shortcuts, clear the
 * widget, reset the send draft, and go back to the home screen without credentials.
 */
suspend fun logoutAndReset(
    context: Context,
    draft: SendDraft,
    openFax: MutableState<FaxFile?>,
    screen: MutableState<Screen>,
    sendStart: MutableState<SendStart>,
    creds: MutableState<FritzCredentials?>,
) {
    // Session, lock, shortcuts, widget and draft are all cleared before any UI state changes.
    Session.logout(context)
    AppLock.reset(context)
    Shortcuts.removeAll(context)
    FaxWidget.clear(context)
    draft.reset(context)
    // UI state is reset only after the cleanup calls return.
    openFax.value = null
    screen.value = Screen.HOME
    sendStart.value = SendStart.NONE
    // Credentials go to null last, the reverse of what applyCredentials sets on login.
    creds.value = null
}
