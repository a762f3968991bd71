/*
 * Shows a Compose setup form for the Fritz!Box address, user name and password, checks the login
 * and hands the credentials on to the caller. Field values sit in saveable state, and any address
 * or user name set by managed configuration overwrites those fields and locks them. The nested
 * connect() logs in on the IO dispatcher, logs straight out of any session it obtained, then calls
 * onConnected with the credentials and the save flag; a demo host skips the login entirely.
 * SetupFromPcButton and SipOnlySetup share the busy and error state through setter lambdas, and
 * the PC path fills the fields and then reuses connect().
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.demo.DemoMode
import com.obbelia.frittenfax.fritzbox.FritzBoxAuth
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.license.ManagedConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ersteinrichtung: Fritz!Box-Adresse, Benutzername und Passwort. "Verbinden" prüft die Anmeldung;
 * bei Erfolg wird [onConnected] mit den Zugangsdaten und dem Haken „Zugangsdaten sichern“ aufgerufen.
 */
@Composable
fun SetupScreen(
    modifier: Modifier = Modifier,
    onConnected: suspend (FritzCredentials, Boolean) -> Unit = { _, _ -> },
) {
    val resources = LocalResources.current
    val context = LocalContext.current
    // rememberSaveable keeps the typed values across configuration changes; the address field
    // starts with "fritz.box".
    var boxUrl by rememberSaveable { mutableStateOf("fritz.box") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var saveLogin by rememberSaveable { mutableStateOf(true) }
    var showPass by rememberSaveable { mutableStateOf(false) }
    // busy and error use plain remember, so they start fresh whenever the screen is recreated;
    // busy disables the Connect button and shows the spinner.
    var busy by remember { mutableStateOf(false) }

    // Vom MDM vorgegebene Fritz!Box-Adresse und Benutzername übernehmen.
    val effective = ManagedConfig.effective(ManagedConfig.values.collectAsState().value, editionState().value)
    // The effect is keyed on the managed host and user, so it reruns only when those change; blank
    // managed values leave whatever the user typed untouched.
    LaunchedEffect(effective.boxHost, effective.boxUser) {
        if (effective.boxHost.isNotBlank()) boxUrl = effective.boxHost
        if (effective.boxUser.isNotBlank()) username = effective.boxUser
    }

    // Hinweis unter den vom MDM vorgegebenen Feldern.
    val managedHint = stringResource(R.string.managed_by_company)

    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(
        modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.setup_title),
                modifier = Modifier.weight(1f).semantics { heading() },
                style = MaterialTheme.typography.headlineSmall,
            )
            LanguageToggle()
        }

        LocalNetworkHint()

        // Input is trimmed on every change, so stray spaces never reach FritzBoxAuth; when a
        // managed host exists the field is read-only and its helper line shows the managed hint.
        OutlinedTextField(
            value = boxUrl,
            onValueChange = { boxUrl = it.trim() },
            label = { Text(stringResource(R.string.setup_box_url)) },
            singleLine = true,
            readOnly = effective.boxHost.isNotBlank(),
            supportingText = {
                Text(if (effective.boxHost.isNotBlank()) managedHint else stringResource(R.string.setup_host_hint))
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth(),
        )

        OutlinedTextField(
            value = username,
            onValueChange = { username = it.trim() },
            label = { Text(stringResource(R.string.setup_username)) },
            singleLine = true,
            readOnly = effective.boxUser.isNotBlank(),
            supportingText = if (effective.boxUser.isNotBlank()) { { Text(managedHint) } } else null,
            modifier = Modifier.fillMaxWidth(),
        )

        // Unlike the other fields, the password is not trimmed, so leading or trailing spaces are
        // kept.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(stringResource(R.string.setup_password)) },
            trailingIcon = {
                TextButton(onClick = { showPass = !showPass }) {
                    Text(
                        stringResource(
                            if (showPass) R.string.setup_password_hide else R.string.setup_password_show
                        )
                    )
                }
            },
            singleLine = true,
            visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )

        // The whole row carries the toggle with the checkbox role, so the Checkbox below gets
        // onCheckedChange = null; clicks are handled once by the row, and accessibility sees a
        // single node.
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(value = saveLogin, role = Role.Checkbox, onValueChange = { saveLogin = it }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = saveLogin,
                onCheckedChange = null,
            )
            Spacer(Modifier.width(12.dp))
            Column {
                Text(stringResource(R.string.setup_remember), style = MaterialTheme.typography.bodyLarge)
                Text(
                    stringResource(R.string.setup_remember_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Prüft die Anmeldung (außer beim Demo-Host) und meldet die Zugangsdaten weiter.
        fun connect() {
            // busy is set and the old message cleared before the coroutine starts, so the button
            // disables on the same frame as the click.
            busy = true
            error = null
            scope.launch {
                val demo = DemoMode.isDemoHost(boxUrl)
                // For the demo host loginResult stays null and no network call is made.
                val loginResult = if (demo) null else withContext(Dispatchers.IO) {
                    val auth = FritzBoxAuth(boxUrl)
                    // A sid present means the login succeeded; the session is logged out at once
                    // because it only serves to verify the credentials.
                    auth.login(username, password).also { it.sid?.let(auth::logout) }
                }
                // This is the failure branch: not demo and no sid. The text is only set when a
                // result object exists to describe the error.
                if (!demo && loginResult?.sid == null) {
                    if (loginResult != null) {
                        error = resources.getString(R.string.error_prefix, loginResult.errorText(context))
                    }
                } else {
                    // The success text is set before onConnected runs; if onConnected throws a
                    // non-cancellation exception, it is replaced by the save-failure text.
                    error = resources.getString(R.string.setup_success)
                    try {
                        onConnected(FritzCredentials(boxUrl, username, password), saveLogin)
                    } catch (ce: CancellationException) {
                        // Abbruch weiterreichen, nicht als Fehler anzeigen.
                        throw ce
                    } catch (e: Exception) {
                        // Fester Fehlertext statt e.message.
                        error = resources.getString(R.string.error_prefix, resources.getString(R.string.setup_save_failed))
                    }
                }
                // busy is reset after both branches, so a failed login re-enables the button with
                // the error text still shown.
                busy = false
            }
        }

        // Example: with "fritz.box", user "admin" and an empty password the button stays disabled,
        // while for a demo host a non-empty address alone is enough.
        Button(
            onClick = { connect() },
            enabled = !busy && boxUrl.isNotEmpty() &&
                (DemoMode.isDemoHost(boxUrl) || (username.isNotEmpty() && password.isNotEmpty())),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.setup_connect)) }

        // The callback writes the three fields first and then calls connect(), which reads the
        // same state holders and so logs in with the new values.
        SetupFromPcButton(
            busy,
            { busy = it },
            { error = it },
            { h, u, p ->
                boxUrl = h
                username = u
                password = p
                connect()
            },
        )

        // This path skips connect() and reports the credentials with the save flag fixed to true,
        // whatever the checkbox says.
        SipOnlySetup(
            busy,
            { busy = it },
            { error = it },
            { creds -> onConnected(creds, true) },
        )

        if (busy) {
            CircularProgressIndicator()
        }

        // error holds success messages as well as failures, so the same text line serves both.
        error?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
    }
}
