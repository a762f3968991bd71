package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.fax.AccountMode
import com.obbelia.frittenfax.fax.FaxTransport
import com.obbelia.frittenfax.fax.SipFaxConfig
import com.obbelia.frittenfax.fax.SipFaxSettings
import com.obbelia.frittenfax.fax.SipFaxTemplate
import com.obbelia.frittenfax.fax.sipDnsServers
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.phone.SipUserAgent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Setup ohne FRITZ!Box: nur SIP-Credentials eintragen,
 *  Provider-Vorlagen füllen die Server-Felder vor. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SipOnlySetup(
    busy: Boolean,
    onBusy: (Boolean) -> Unit,
    onResult: (String?) -> Unit,
    onConnected: suspend (FritzCredentials) -> Unit,
) {
    // The application context is captured by the launched coroutine, by the DNS lambda and by
    // SipFaxSettings, so none of them holds on to the hosting activity.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Each field uses rememberSaveable, so the collapsed/expanded state and the typed values
    // survive configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var server by rememberSaveable { mutableStateOf("") }
    var sipUser by rememberSaveable { mutableStateOf("") }
    var sipPassword by rememberSaveable { mutableStateOf("") }
    var useTls by rememberSaveable { mutableStateOf(false) }

    TextButton(
        onClick = { expanded = !expanded },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.setup_sip_only_toggle)) }
    // When the section is collapsed, only the toggle is drawn. The saveable state above is still
    // read on every composition, so typed values are still there when the section is reopened.
    if (!expanded) return

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.setup_sip_only_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (t in listOf(
                SipFaxTemplate.SIPGATE,
                SipFaxTemplate.EASYBELL,
                SipFaxTemplate.TELEKOM,
                SipFaxTemplate.OTHER,
            )) {
                // A chip is highlighted only while the server field matches its template exactly.
                // For example, tapping SIPGATE copies SIPGATE.server into the field and lights
                // that chip, and editing the field by hand turns it off again. OTHER is never
                // highlighted.
                val selected = t != SipFaxTemplate.OTHER && server == t.server
                FaxFilterChip(
                    selected = selected,
                    onClick = {
                        // "Andere Plattform": Felder unverändert lassen
                        if (t != SipFaxTemplate.OTHER) {
                            server = t.server
                            // useTls is changed only here, through a template chip. A custom
                            // server therefore keeps whatever TLS choice the last tapped template
                            // left, or false if no template was tapped.
                            useTls = t.secure
                        }
                    },
                    label = { Text(stringResource(sipTemplateName(t))) },
                )
            }
        }
        // Server and user are trimmed on every change, so leading and trailing whitespace,
        // including pasted spaces, never reaches the config.
        OutlinedTextField(
            value = server,
            onValueChange = { server = it.trim() },
            label = { Text(stringResource(R.string.setup_sip_server)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = sipUser,
            onValueChange = { sipUser = it.trim() },
            label = { Text(stringResource(R.string.setup_sip_user)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The password is stored exactly as typed and is not trimmed, because spaces may be part
        // of it.
        OutlinedTextField(
            value = sipPassword,
            onValueChange = { sipPassword = it },
            label = { Text(stringResource(R.string.setup_sip_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation('•'),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // The password check uses isNotEmpty rather than isNotBlank, so a password made only of
        // spaces still allows submitting. The server and user must contain visible text.
        val canSubmit = !busy && sipUser.isNotBlank() && server.isNotBlank() &&
            sipPassword.isNotEmpty()
        // The busy flag is set and any earlier message cleared before the coroutine starts, so a
        // new result replaces the previous one.
        Button(
            onClick = {
                onBusy(true)
                onResult(null)
                scope.launch {
                    val cfg = SipFaxConfig(
                        server = server,
                        user = sipUser,
                        secure = useTls,
                    ).sanitized()
                    // Grob-Prüfung: REGISTER gegen den Server — erst wenn
                    // SIP steht, wird gespeichert
                    val (ok, status) = withContext(Dispatchers.IO) {
                        // All blocking SIP work runs on the IO dispatcher. The account is built
                        // from the sanitized config plus the raw password.
                        val account = cfg.account(sipPassword)
                        val ua = SipUserAgent(
                            account = account,
                            dnsServers = { sipDnsServers(context) },
                        )
                        // The finally block stops the user agent on every path, including a failed
                        // start and a thrown exception. This way no registration attempt is left
                        // running after the check.
                        try {
                            // If start fails, the check does not wait for registration. It returns
                            // false together with the agent's current regText as the status.
                            if (!ua.start()) false to ua.regText
                            else {
                                // ok becomes whatever waitRegistered reports within the 8000L
                                // limit. The agent's regText is returned alongside it for the
                                // error message.
                                val registered = ua.waitRegistered(8000L)
                                registered to ua.regText
                            }
                        } finally {
                            ua.stop(1500L)
                        }
                    }
                    // On failure nothing is saved. The status text is formatted into error_prefix,
                    // and busy is cleared before leaving the coroutine.
                    if (!ok) {
                        onResult(context.getString(R.string.error_prefix, status))
                        onBusy(false)
                        return@launch
                    }
                    // The settings are saved and the SIP transport selected before success is
                    // reported and onConnected runs.
                    val settings = SipFaxSettings(context)
                    settings.save(cfg, sipPassword)
                    settings.setTransport(FaxTransport.SIP)
                    onResult(context.getString(R.string.setup_success))
                    onConnected(AccountMode.sipOnlyCredentials())
                    // onConnected suspends, so busy stays true until it has returned.
                    onBusy(false)
                }
            },
            enabled = canSubmit,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.setup_sip_only_submit)) }
    }
}
