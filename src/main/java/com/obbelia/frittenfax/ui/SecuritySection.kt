/*
 * Renders the app-lock settings card. It reads the AppLock settings as collected state and writes
 * every change through AppLock.save on a coroutine scope. Each time the screen resumes, it
 * re-checks whether the device can authenticate. Turning the lock on requires a successful
 * authenticate prompt, while turning it off does not. When the lock is off and no authentication
 * method exists, it offers a button to the device settings and calls AppLock.expectReturn before
 * leaving. The timeout and hiding options appear only while the lock is enabled, and SwitchRow
 * lays out each switch beside its texts.
 */
package com.obbelia.frittenfax.ui

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ads.findActivity
import com.obbelia.frittenfax.security.AppLock
import com.obbelia.frittenfax.security.AppLockSettings
import kotlinx.coroutines.launch

/**
 * The App-lock section on the preferences screen: an on/off switch and — only
 * while the lock is on — the grace period and what the lock hides. Turning it
 * on is itself authenticated.
 */
@Composable
fun SecuritySection(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps the same flow across recompositions so collection is not restarted. The
    // initial value AppLock.settingsNow lets the first frame show current settings before the flow
    // emits.
    val settings by remember { AppLock.settings(context) }.collectAsState(AppLock.settingsNow)
    // Held in mutable state so the resume observer below can update it and trigger recomposition.
    var canAuth by remember { mutableStateOf(AppLock.canAuthenticate(context)) }
    // Null when the context does not lead to a FragmentActivity; turning the switch on then
    // matches no branch in onChange and nothing is saved.
    val activity = context.findActivity() as? FragmentActivity
    // When the lock is forced (managed install), the switch cannot be changed.
    val forced = AppLock.forced(context)
    // Read here during composition because stringResource is composable and cannot be called
    // inside the onChange lambda.
    val promptEnable = stringResource(R.string.lock_prompt_enable)

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Re-check on resume: the user may have set up a screen lock meanwhile.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                canAuth = AppLock.canAuthenticate(context)
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer when the effect leaves or the lifecycle changes stops it from
        // writing state for a composition that is gone.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Saving is asynchronous, so the UI only changes once the settings flow emits the stored
    // value.
    fun save(value: AppLockSettings) = scope.launch { AppLock.save(context, value) }

    FaxCard(modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The switch is usable when not forced and either the device can authenticate or the
            // lock is already on. For example, canAuth false with enabled true keeps the switch
            // active, so the lock can still be turned off after the screen lock was removed.
            SwitchRow(
                title = stringResource(R.string.lock_switch),
                subtitle = stringResource(R.string.lock_switch_hint),
                checked = settings.enabled,
                enabled = !forced && (canAuth || settings.enabled),
                onChange = { on ->
                    when {
                        // Turning off needs no authentication. Each copy starts from the settings
                        // snapshot captured when this lambda was composed.
                        !on -> save(settings.copy(enabled = false))
                        // Turning on saves only inside the success callback, so a cancelled prompt
                        // leaves the stored value, and therefore the switch, unchanged.
                        activity != null -> authenticate(activity, title = promptEnable) {
                            save(settings.copy(enabled = true))
                        }
                    }
                },
            )
            if (forced) {
                Text(
                    stringResource(R.string.managed_by_company),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Shown only while the lock is off; once enabled, the missing-method hint stays
            // hidden.
            if (!canAuth && !settings.enabled) {
                Text(
                    stringResource(R.string.lock_no_method),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
                TextButton(onClick = {
                    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Opens the enrolment flow for the authenticators the prompt accepts.
                        Intent(Settings.ACTION_BIOMETRIC_ENROLL).putExtra(
                            "android.provider.extra.BIOMETRIC_AUTHENTICATORS_ALLOWED",
                            AppLock.authenticators,
                        )
                    } else {
                        // Below API level R there is no enrolment action, so the general security
                        // settings open directly.
                        Intent(Settings.ACTION_SECURITY_SETTINGS)
                    }
                    // Announce the trip to the settings screen and back.
                    AppLock.expectReturn()
                    // Fall back to the general security settings if the first screen can't open.
                    runCatching { context.startActivity(intent) }.onFailure {
                        // A second failure is swallowed and the button simply does nothing.
                        runCatching { context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }
                    }
                }) {
                    Text(stringResource(R.string.lock_no_method_action))
                }
            }

            if (settings.enabled) {
                Text(stringResource(R.string.lock_after))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Selection is matched by equality, so a stored timeout not listed in TIMEOUTS
                    // leaves every chip unselected.
                    AppLockSettings.TIMEOUTS.forEach { minutes ->
                        FaxFilterChip(
                            selected = settings.timeoutMinutes == minutes,
                            onClick = { save(settings.copy(timeoutMinutes = minutes)) },
                            label = {
                                Text(
                                    when (minutes) {
                                        // 0 and 60 have their own labels. Any other value uses the
                                        // plural form, with minutes passed both as the quantity
                                        // and as the format argument, e.g. 5 gives the "5 minutes"
                                        // form.
                                        0 -> stringResource(R.string.lock_after_now)
                                        60 -> stringResource(R.string.lock_after_hour)
                                        else -> pluralStringResource(
                                            R.plurals.lock_after_minutes, minutes, minutes,
                                        )
                                    },
                                )
                            },
                        )
                    }
                }
                // Always enabled, since this row is only composed while the lock is on.
                SwitchRow(
                    title = stringResource(R.string.lock_hide_recents),
                    subtitle = stringResource(R.string.lock_hide_recents_hint),
                    checked = settings.hideRecents,
                    enabled = true,
                    onChange = { save(settings.copy(hideRecents = it)) },
                )
                SwitchRow(
                    title = stringResource(R.string.lock_hide_sender),
                    subtitle = stringResource(R.string.lock_hide_sender_hint),
                    checked = settings.hideSender,
                    enabled = true,
                    onChange = { save(settings.copy(hideSender = it)) },
                )
            }

            // Shown in every state of the section.
            Text(
                stringResource(R.string.lock_background_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }
    }
}

@Composable
private fun SwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The switch shows only checked, so it does not flip until the caller saves and new
        // settings arrive.
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the texts the remaining width so long subtitles wrap instead of pushing
        // the switch aside.
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
