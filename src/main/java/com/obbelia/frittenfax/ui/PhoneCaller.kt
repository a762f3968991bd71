package com.obbelia.frittenfax.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.demo.DemoMode
import com.obbelia.frittenfax.phone.PhoneManager
import com.obbelia.frittenfax.phone.PhoneSettings
import kotlinx.coroutines.launch

/** Die Hinweise beim Anrufen, im Composable aufgelöst. */
class PhoneToasts(
    val needsSetup: String,
    val busy: String,
    val noMic: String,
) {
    fun show(context: Context, text: String) =
        ContextCompat.getMainExecutor(context).execute { Toast.makeText(context, text, Toast.LENGTH_LONG).show() }
}

/**
 * Der Anruf-Knopf der Listen: fragt zuerst nach dem Mikrofon, dann ruft er über [PhoneManager]
 * an. Ohne Telefonie-Einstellungen führt er mit [onNeedsSetup] dorthin, sonst mit [onCalling]
 * zum Telefon-Bildschirm.
 */
@Composable
fun rememberPhoneCaller(onNeedsSetup: () -> Unit, onCalling: () -> Unit): (number: String, name: String) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val texts = PhoneToasts(
        needsSetup = stringResource(R.string.phone_needs_setup),
        busy = stringResource(R.string.phone_busy),
        noMic = stringResource(R.string.phone_end_no_mic),
    )
    // Nummer und Name, die auf die Antwort zur Mikrofon-Berechtigung warten.
    val pending = remember { mutableStateOf<Pair<String, String>?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val pair = pending.value ?: return@rememberLauncherForActivityResult
        pending.value = null
        if (!granted) return@rememberLauncherForActivityResult texts.show(context, texts.noMic)
        scope.launch {
            val before = PhoneManager.state.value
            placeMicPermissionCall(pair, context, texts, onNeedsSetup)
            if (PhoneManager.state.value !== before) onCalling()
        }
    }
    return { number, name ->
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            scope.launch {
                val before = PhoneManager.state.value
                placePhoneCall(number, name, context, texts, onNeedsSetup)
                if (PhoneManager.state.value !== before) onCalling()
            }
        } else {
            pending.value = number to name
            launcher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}

/** Lädt Einstellungen und Zugang und wählt; ohne Telefonie-Konto (außer im Demo) zu den Einstellungen. */
internal suspend fun placeCallWithSettings(
    context: Context,
    texts: PhoneToasts,
    onNeedsSetup: () -> Unit,
    number: String,
    name: String,
) {
    val settings = PhoneSettings(context).load()
    val creds = CredentialStore(context).load()
    if (!settings.ready && !(creds != null && DemoMode.isDemo(creds))) {
        texts.show(context, texts.needsSetup)
        onNeedsSetup()
        return
    }
    val fax = FaxSettings(context).load()
    if (!PhoneManager.call(context, number, name, settings, creds, fax.countryCode, fax.dialPrefix)) {
        texts.show(context, texts.busy)
    }
}
