/*
 * Shows a warning with a grant button while local network access is missing, and restarts outbox,
 * receive and monitor work once access is granted. A single remembered missing flag drives the
 * hint: an ON_RESUME observer and the permission launcher's result both update it, and each calls
 * the granted callback only on a change from missing to present. That callback launches
 * awaitLocalNetworkGranted in the composition scope and then runs the caller's onGranted. The
 * function onLocalNetworkGranted runs the three scheduler calls on the IO dispatcher, passing the
 * application context.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.awaitLocalNetworkGranted
import com.obbelia.frittenfax.ads.findActivity
import com.obbelia.frittenfax.phone.LocalNetworkAccess
import com.obbelia.frittenfax.send.OutboxScheduler
import com.obbelia.frittenfax.ui.theme.faxColors
import com.obbelia.frittenfax.work.MonitorScheduler
import com.obbelia.frittenfax.work.ReceiveScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Restarts the outbox, receive and monitor background work once local network access is allowed.
 */
suspend fun onLocalNetworkGranted(context: Context) = withContext(Dispatchers.IO) {
    val appContext = context.applicationContext
    OutboxScheduler.onLocalNetworkAllowed(appContext)
    ReceiveScheduler.sync(appContext)
    MonitorScheduler.sync(appContext)
}

/**
 * A compact note shown while local network access is missing, with a button to request it.
 * If the request is denied and Android will not show the prompt again, the user is sent to
 * this app's system settings.
 */
@Composable
fun LocalNetworkHint(
    @StringRes text: Int = R.string.local_network_hint,
    onGranted: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Re-check on return from Settings, and revoke immediately when access disappears.
    var missing by remember { mutableStateOf(LocalNetworkAccess.missing(context)) }
    // rememberUpdatedState lets the observer and launcher callback, which are built once, always
    // run the newest onGranted from the latest recomposition.
    val onGrantedState = rememberUpdatedState(
        {
            scope.launch { awaitLocalNetworkGranted(context) }
            onGranted()
        },
    )
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val nowMissing = LocalNetworkAccess.missing(context)
                // Fires only on the change from missing to present: if the first resume sees
                // missing true and later sees false, it calls once, and later resumes with access
                // still present do nothing.
                if (missing && !nowMissing) onGrantedState.value()
                missing = nowMissing
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Once access is present nothing is drawn; if a later resume finds it missing again, the flag
    // flips and the hint comes back.
    if (!missing) return

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted && missing) onGrantedState.value()
        // A denial keeps the hint visible; a grant hides it on the next recomposition.
        missing = !granted
        if (!granted) {
            // Without a rationale the system no longer shows the prompt, so open the app's settings.
            val activity = context.findActivity()
            if (activity != null &&
                !activity.shouldShowRequestPermissionRationale("android.permission.ACCESS_LOCAL_NETWORK")
            ) {
                // runCatching swallows any exception from startActivity, so failing to open
                // settings leaves only the hint visible.
                runCatching {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ),
                    )
                }
            }
        }
    }

    Text(
        stringResource(text),
        color = MaterialTheme.faxColors.warning,
        style = MaterialTheme.typography.bodySmall,
    )
    TextButton(onClick = { launcher.launch("android.permission.ACCESS_LOCAL_NETWORK") }) {
        Text(stringResource(R.string.grant_local_network))
    }
}
