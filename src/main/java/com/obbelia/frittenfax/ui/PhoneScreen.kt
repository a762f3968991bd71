/*
 * Shows the phone feature, driven by the shared call state that PhoneManager exposes as a flow.
 * While that state is null a dial pad is shown; otherwise a call view shows name, route, phase,
 * running duration and a hang-up or close button. The dial pad only collects a number and hands it
 * to onCall with an empty name, so placing the call is up to the caller. The call view talks to
 * PhoneManager directly: hangup while the call runs, and dismiss followed by onClose once it has
 * ended. A separate settings section loads the SIP account from PhoneSettings, edits a copy held
 * in composition state and writes it only through the save button.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.phone.CallPhase
import com.obbelia.frittenfax.phone.EndReason
import com.obbelia.frittenfax.phone.PhoneFormat
import com.obbelia.frittenfax.phone.PhoneManager
import com.obbelia.frittenfax.phone.PhoneSettings
import com.obbelia.frittenfax.phone.PhoneSettingsData
import com.obbelia.frittenfax.phone.PhoneTexts
import com.obbelia.frittenfax.phone.PhoneUiState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Container colour of the dial pad's call button; HANGUP_RED below colours the hang-up button of
 * the call view.
 */
private val CALL_GREEN = Color(0xFF2E7D32)
private val HANGUP_RED = Color(0xFFC62828)

/**
 * Das Telefon: ohne Anruf die Wähltastatur, sonst der Anruf mit Phase, Dauer und Auflegen; ein
 * beendeter Anruf zeigt seinen Grund, bis er geschlossen wird.
 */
@Composable
fun PhoneScreen(
    onClose: () -> Unit,
    onCall: (number: String, name: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collecting the flow recomposes the screen on every change of the call state; null means
    // there is no call, and the when below switches between dial pad and call view on exactly
    // that.
    val state by PhoneManager.state.collectAsState()
    Column(modifier = modifier.fillMaxSize()) {
        // The top bar gets onClose as it is, without calling hangup or dismiss, unlike the close
        // button of an ended call.
        ScreenTopBar(stringResource(R.string.phone_title), onClose)
        CenteredContent {
            // Binding the state to s gives a local value that smart-casts to non-null in the else
            // branch.
            when (val s = state) {
                null -> DialPad(onCall)
                else -> CallView(s, onClose)
            }
        }
    }
}

@Composable
private fun DialPad(onCall: (String, String) -> Unit) {
    // rememberSaveable keeps the typed number across configuration changes such as rotation, which
    // plain remember would lose.
    var number by rememberSaveable { mutableStateOf("") }
    val numberLabel = stringResource(R.string.phone_number)
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Typing and the keys below edit the same string, so both can be mixed; the trailing icon
        // deletes the last character and is disabled while the field is empty.
        OutlinedTextField(
            value = number,
            onValueChange = { number = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(numberLabel) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
            trailingIcon = {
                IconButton(onClick = { number = number.dropLast(1) }, enabled = number.isNotEmpty(),
                    content = `ComposableSingletons$PhoneScreenKt`.deleteIcon)
            },
        )
        // Four rows of three keys in phone layout; each character of a row string becomes one
        // round button, e.g. "*0#" gives the keys *, 0 and #.
        listOf("123", "456", "789", "*0#").forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // A key press appends its character, so it always lands at the end of the number,
                // wherever the text field's cursor is.
                row.forEach { key ->
                    OutlinedButton(onClick = { number += key }, modifier = Modifier.size(72.dp), shape = CircleShape) {
                        Text(key.toString(), style = MaterialTheme.typography.titleLarge)
                    }
                }
            }
        }
        // Disabled for a blank number; the number is trimmed before it is passed on, e.g. " 123 "
        // goes out as "123", together with an empty name.
        Button(
            onClick = { onCall(number.trim(), "") },
            enabled = number.isNotBlank(),
            modifier = Modifier.size(72.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = CALL_GREEN),
            content = `ComposableSingletons$PhoneScreenKt`.callIcon,
        )
    }
}

/**
 * Renders one call from its PhoneUiState; connectedAt and endedAt are compared with
 * System.currentTimeMillis, so they are read as wall-clock milliseconds, with 0 meaning not set.
 */
@Composable
private fun CallView(s: PhoneUiState, onClose: () -> Unit) {
    // Die Dauer läuft im Sekundentakt, solange der Anruf verbunden ist.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the phase, so the loop is cancelled and restarted whenever the phase changes or the
    // view leaves composition; in any phase other than ACTIVE the effect ends at once and now
    // stops moving.
    LaunchedEffect(s.phase) {
        while (s.phase == CallPhase.ACTIVE) {
            // Writing the state triggers a recomposition, which recomputes the shown duration once
            // per second.
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The name is the headline when there is one, else the number; the number is repeated
        // below only when a name took the headline, so it never shows twice.
        Text(s.name.ifBlank { s.number }, style = MaterialTheme.typography.headlineSmall)
        if (s.name.isNotBlank()) Text(s.number, style = MaterialTheme.typography.bodyLarge)
        Text(
            stringResource(PhoneTexts.route(s.route)),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The phase text is looked up from the whole state, not only the phase; an ended call
        // whose reason is null keeps the normal colour.
        Text(
            stringResource(PhoneTexts.phase(s)),
            // Ein Ende aus anderem Grund als Auflegen (hier oder dort) steht in Fehlerfarbe.
            color = if (s.phase == CallPhase.ENDED && s.reason != null &&
                s.reason != EndReason.HANGUP && s.reason != EndReason.REMOTE_HANGUP
            ) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
        )
        // connectedAt of 0 means the call never connected, so a call that ended while ringing
        // shows no duration at all.
        if (s.connectedAt > 0) {
            // An ended call with a known end time freezes at endedAt; otherwise the time runs to
            // now, clamped to connectedAt so a now older than the connection cannot give a
            // negative value. Example: connectedAt 10000 and now 73500 give 63500 ms for
            // PhoneFormat.duration.
            val until = if (s.phase == CallPhase.ENDED && s.endedAt > 0) s.endedAt else maxOf(now, s.connectedAt)
            Text(PhoneFormat.duration(until - s.connectedAt), style = MaterialTheme.typography.displaySmall)
        }
        // Before ENDED only hang-up is offered, after it only the close button.
        if (s.phase != CallPhase.ENDED) {
            Button(
                onClick = { PhoneManager.hangup() },
                modifier = Modifier.size(72.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = HANGUP_RED),
                content = `ComposableSingletons$PhoneScreenKt`.hangupIcon,
            )
        } else {
            // dismiss runs before onClose, so the shared call state is handled before the screen
            // is left.
            OutlinedButton(
                onClick = {
                    PhoneManager.dismiss()
                    onClose()
                },
                content = `ComposableSingletons$PhoneScreenKt`.closeText,
            )
        }
    }
}

/** Die Telefonie-Einstellungen in den Einstellungen: das SIP-Konto zum Telefonieren. */
@Composable
fun PhoneSettingsSection(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The store is remembered, so the LaunchedEffect keyed on it loads once instead of on every
    // recomposition.
    val store = remember { PhoneSettings(context) }
    // data stays null until the load is done; message holds the status text shown next to the save
    // button.
    var data by remember { mutableStateOf<PhoneSettingsData?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val saved = stringResource(R.string.phone_saved)
    val secureText = stringResource(R.string.sipfax_secure)
    // The load runs in the effect's coroutine when the section first enters composition.
    LaunchedEffect(store) { data = store.load() }
    // Returning early leaves the section empty until data has arrived, and gives the fields below
    // a non-null d.
    val d = data ?: return
    // Every edit replaces data with a copy carrying the new value and clears the last message, so
    // a saved note never stays next to values changed after saving; nothing is written here.
    fun change(next: PhoneSettingsData) {
        data = next
        message.value = null
    }
    FaxCard(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            `ComposableSingletons$PhoneScreenKt`.callingSettingsText()
            // Each field edits one property through copy of the d read in this composition; since
            // every edit recomposes, d is always the latest state.
            OutlinedTextField(
                value = d.sipServer,
                onValueChange = { change(d.copy(sipServer = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$PhoneScreenKt`.sipServerText,
                placeholder = `ComposableSingletons$PhoneScreenKt`.sipServerPlaceholder,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            OutlinedTextField(
                value = d.sipUser,
                onValueChange = { change(d.copy(sipUser = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$PhoneScreenKt`.sipUserText,
                singleLine = true,
            )
            // Only the display is masked; the value kept in d is the plain text.
            OutlinedTextField(
                value = d.sipPassword,
                onValueChange = { change(d.copy(sipPassword = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$PhoneScreenKt`.sipPasswordText,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            OutlinedTextField(
                value = d.sipAuthUser,
                onValueChange = { change(d.copy(sipAuthUser = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$PhoneScreenKt`.sipAuthUserText,
                singleLine = true,
            )
            OutlinedTextField(
                value = d.sipProxy,
                onValueChange = { change(d.copy(sipProxy = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$PhoneScreenKt`.sipProxyText,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(secureText, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                // The switch goes through change like the text fields, so it also clears the
                // message and is stored only on save.
                Switch(checked = d.sipSecure, onCheckedChange = { change(d.copy(sipSecure = it)) })
            }
            OutlinedTextField(
                value = d.sipName,
                onValueChange = { change(d.copy(sipName = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$PhoneScreenKt`.sipNameText,
                supportingText = `ComposableSingletons$PhoneScreenKt`.sipNameHelpText,
                singleLine = true,
            )
            // Uses the phone keyboard, as this value is entered like a number.
            OutlinedTextField(
                value = d.hideCode,
                onValueChange = { change(d.copy(hideCode = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = `ComposableSingletons$PhoneScreenKt`.hideCodeText,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Saving uses the d of the composition that drew the button, which every edit
                // refreshes; the saved text is resolved beforehand because stringResource can only
                // be read during composition.
                Button(
                    onClick = { scope.launch { savePhoneSettings(store, d, saved, message) } },
                    content = `ComposableSingletons$PhoneScreenKt`.saveText,
                )
                // message is a MutableState handed to savePhoneSettings, so its value can be set
                // there and appears here.
                message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            }
        }
    }
}
