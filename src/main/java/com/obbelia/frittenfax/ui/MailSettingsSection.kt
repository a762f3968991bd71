package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.mail.MailApp
import com.obbelia.frittenfax.mail.MailConfig
import com.obbelia.frittenfax.mail.MailGlue
import com.obbelia.frittenfax.mail.MailPreferences
import com.obbelia.frittenfax.mail.MailPrefs
import com.obbelia.frittenfax.mail.MailProviders
import com.obbelia.frittenfax.mail.MailStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Der Mail-Bereich der Einstellungen: SMTP-Zugang mit Testmail, Weiterleitung
 * empfangener Faxe ([forwardAllowed]: die Staffel erlaubt sie), Absendername,
 * Signatur, Hinweistext und die Wahl einer Mail-App. [onOpenOutbox] öffnet den Postausgang.
 */
@Composable
fun MailSettingsSection(forwardAllowed: Boolean, onOpenOutbox: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { MailStore(context) }
    val prefsStore = remember { MailPrefs(context) }
    val configState = remember { mutableStateOf(MailConfig()) }
    val portState = remember { mutableStateOf("") }
    val prefsState = remember { mutableStateOf(MailPreferences()) }
    val messageState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    var savedEnabled by remember { mutableStateOf(false) }
    var open by remember { mutableStateOf(false) }
    var privacy by remember { mutableStateOf(false) }
    var apps by remember { mutableStateOf(emptyList<MailApp>()) }
    LaunchedEffect(Unit) {
        configState.value = withContext(Dispatchers.IO) { store.load() }
        portState.value = configState.value.port.toString()
        savedEnabled = configState.value.enabled
        prefsState.value = prefsStore.load()
        open = configState.value.canSend
        apps = withContext(Dispatchers.IO) { loadMailApps(context) }
    }
    val hostChanged = stringResource(R.string.mail_test_host_changed)
    val testOk = stringResource(R.string.mail_test_ok)
    val failedFormat = stringResource(R.string.mail_test_failed)
    val incomplete = stringResource(R.string.mail_settings_incomplete)
    val saved = stringResource(R.string.mail_settings_saved)
    fun current() = configState.value.copy(port = portState.value.trim().toIntOrNull() ?: 0)
    fun save() {
        privacy = false
        scope.launch {
            saveMailSettings(store, current(), prefsStore, forwardAllowed, incomplete, saved, prefsState, configState,
                portState, messageState)
            savedEnabled = configState.value.enabled
        }
    }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.mail_settings_title), style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!open) OutlinedButton(onClick = { open = true }) { Text(stringResource(R.string.mail_settings_open)) }
            TextButton(onClick = onOpenOutbox) { Text(stringResource(R.string.mail_log_title)) }
        }
        if (!open) return@Column
        val cfg = configState.value
        val prefs = prefsState.value
        OutlinedTextField(
            value = cfg.from,
            onValueChange = { from ->
                var next = cfg.copy(from = from)
                // Für bekannte Anbieter Server und Port vorschlagen, solange keiner eingetragen ist.
                if (cfg.host.isBlank()) MailProviders.suggest(from)?.let {
                    next = next.copy(host = it.smtpHost)
                    portState.value = it.smtpPort.toString()
                }
                configState.value = next
            },
            label = { Text(stringResource(R.string.settings_mail_from)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(cfg.host, { configState.value = cfg.copy(host = it) }, label = { Text(stringResource(R.string.settings_mail_host)) },
                singleLine = true, modifier = Modifier.weight(3f))
            OutlinedTextField(portState.value, { portState.value = it.filter(Char::isDigit) }, label = { Text(stringResource(R.string.settings_mail_port)) },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.weight(1f))
        }
        OutlinedTextField(cfg.user, { configState.value = cfg.copy(user = it) }, label = { Text(stringResource(R.string.settings_mail_user)) },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(cfg.password, { configState.value = cfg.copy(password = it) }, label = { Text(stringResource(R.string.settings_mail_password)) },
            singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
        OutlinedButton(
            enabled = !busyState.value && current().canSend,
            onClick = {
                busyState.value = true
                messageState.value = ""
                val tested = current()
                scope.launch {
                    testMailConnection(context, tested, hostChanged, testOk, configState, failedFormat, messageState, busyState)
                }
            },
        ) { Text(stringResource(R.string.settings_mail_test)) }
        if (forwardAllowed) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.mail_forward_enabled), modifier = Modifier.weight(1f))
                Switch(checked = cfg.enabled, onCheckedChange = { configState.value = cfg.copy(enabled = it) })
            }
            if (cfg.enabled) {
                OutlinedTextField(cfg.to, { configState.value = cfg.copy(to = it) }, label = { Text(stringResource(R.string.settings_mail_to)) },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth())
                MailGlue.ForwardHint()
            }
        }
        OutlinedTextField(prefs.senderName, { prefsState.value = prefs.copy(senderName = it) },
            label = { Text(stringResource(R.string.mail_sender_name)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(prefs.replyTo, { prefsState.value = prefs.copy(replyTo = it) },
            label = { Text(stringResource(R.string.mail_reply_to)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(prefs.signature, { prefsState.value = prefs.copy(signature = it) },
            label = { Text(stringResource(R.string.mail_signature)) }, minLines = 2, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(prefs.noticeText, { prefsState.value = prefs.copy(noticeText = it) },
            label = { Text(stringResource(R.string.mail_notice_text)) }, minLines = 2, modifier = Modifier.fillMaxWidth())
        SettingSwitch(stringResource(R.string.mail_notice_default), prefs.noticeByDefault) {
            prefsState.value = prefs.copy(noticeByDefault = it)
        }
        SettingSwitch(stringResource(R.string.mail_copy_self), prefs.copyToSelf) {
            prefsState.value = prefs.copy(copyToSelf = it)
        }
        SettingSwitch(stringResource(R.string.mail_use_app), prefs.useMailApp) { on ->
            prefsState.value = prefs.copy(useMailApp = on)
            scope.launch { if (on) enableMailApp(prefsStore) else disableMailApp(prefsStore) }
        }
        if (prefs.useMailApp) {
            (listOf(MailApp("", stringResource(R.string.mail_app_system))) + apps).forEach { app ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = prefs.mailApp == app.packageName, onClick = {
                        prefsState.value = prefs.copy(mailApp = app.packageName)
                        scope.launch { setMailAppFor(prefsStore, app.packageName) }
                    })
                    Text(app.label)
                }
            }
        }
        if (messageState.value.isNotEmpty()) Text(messageState.value, style = MaterialTheme.typography.bodySmall)
        Button(
            onClick = { if (current().enabled && !savedEnabled) privacy = true else save() },
        ) { Text(stringResource(R.string.mail_settings_save)) }
    }

    if (privacy) {
        AlertDialog(
            onDismissRequest = { privacy = false },
            title = { Text(stringResource(R.string.settings_mail_privacy_title)) },
            text = { Text(stringResource(R.string.settings_mail_privacy)) },
            confirmButton = { TextButton(onClick = { save() }) { Text(stringResource(R.string.settings_mail_privacy_ok)) } },
            dismissButton = { TextButton(onClick = { privacy = false }) { Text(stringResource(R.string.mail_keep_editing)) } },
        )
    }
}

@Composable
internal fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
