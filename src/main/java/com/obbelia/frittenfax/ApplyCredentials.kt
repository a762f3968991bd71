package com.obbelia.frittenfax

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.work.FaxNotifier
import com.obbelia.frittenfax.work.FaxWorkScheduler

/**
 * After a login: create the notification channel, save the credentials and schedule the
 * background work when [remember] is set, ask for the notification permission on Android 13+
 * if it isn't granted yet, and store the credentials in [creds].
 */
suspend fun applyCredentials(
    context: Context,
    store: CredentialStore,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    creds: MutableState<FritzCredentials?>,
    credentials: FritzCredentials,
    remember: Boolean,
) {
    // Created on every login, remembered or not, so the channel exists before any notification.
    FaxNotifier.ensureChannel(context)
    // Without remember nothing is saved or scheduled; the login lives only in creds.
    if (remember) {
        store.save(credentials)
        FaxWorkScheduler.schedule(context)
    }
    // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so no request is made.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS,
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // Set last, once saving and scheduling have returned.
    creds.value = credentials
}
