/*
 * Shows and edits the SIP fax settings inside a card, backed by a SipFaxSettings store, and
 * provides helpers that turn the form into a SipFaxConfig and test a registration. SipFaxSection
 * first copies the stored values into local Compose states in a LaunchedEffect and renders nothing
 * until that is done. After that, each edit only changes those states and clears the saved flag,
 * while a transport choice is persisted at once. Save, check, box import and phone import run in
 * the composable's coroutine scope and receive the state holders directly, so they read and write
 * the same values the form shows. The SIP part of the form is shown only while the SIP transport
 * is selected.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.fax.FaxTransport
import com.obbelia.frittenfax.fax.SipFaxConfig
import com.obbelia.frittenfax.fax.SipFaxSettings
import com.obbelia.frittenfax.fax.SipFaxTemplate
import com.obbelia.frittenfax.license.Feature
import com.obbelia.frittenfax.phone.PhoneSettings
import com.obbelia.frittenfax.phone.SipAccountImport
import com.obbelia.frittenfax.phone.SipUserAgent
import com.obbelia.frittenfax.phone.T38Mode
import java.net.InetAddress
import kotlinx.coroutines.launch

/**
 * SIP-Fax-Einstellungen: Sendeweg, Server/Nutzer/Passwort, T.38-Modus,
 * Empfang und die Test-Registrierung.
 */
@Composable
fun SipFaxSection(modifier: Modifier = Modifier) {
    // The application context is used because it is captured by the remembered store and by
    // launched coroutines, which can outlive the current activity.
    val context = LocalContext.current.applicationContext
    // remember keeps one store instance across recompositions; a new one is created only when the
    // composable leaves and re-enters the composition.
    val store = remember { SipFaxSettings(context) }
    val scope = rememberCoroutineScope()

    // Guards the first render: until the stored values are copied into the states below, the
    // section returns early, so the form never shows the defaults.
    val loaded = remember { mutableStateOf(false) }
    // The rememberSaveable states keep edits across configuration changes; the remember-only
    // states such as loaded, checking and the check message start over.
    val transport = rememberSaveable { mutableStateOf(FaxTransport.CAPI) }
    val server = rememberSaveable { mutableStateOf("") }
    val user = rememberSaveable { mutableStateOf("") }
    val authUser = rememberSaveable { mutableStateOf("") }
    val proxy = rememberSaveable { mutableStateOf("") }
    // Starts empty and is never filled from the store; only a typed, imported or phone-loaded
    // password ends up here.
    val password = rememberSaveable { mutableStateOf("") }
    // True when the store already holds a non-empty password; it only selects which label the
    // password field shows while that field is empty.
    val passwordStored = remember { mutableStateOf(false) }
    val secure = rememberSaveable { mutableStateOf(false) }
    val t38 = rememberSaveable { mutableStateOf(T38Mode.ACCEPT) }
    val receive = rememberSaveable { mutableStateOf(false) }
    // Kept as text because it backs a text field; "8" matches the fallback that sipFaxConfig uses
    // for unparsable input.
    val ringSeconds = rememberSaveable { mutableStateOf("8") }
    val receiveMobile = rememberSaveable { mutableStateOf(false) }
    val checking = remember { mutableStateOf(false) }
    val checkMessage = remember { mutableStateOf<String?>(null) }
    val showGuide = rememberSaveable { mutableStateOf(false) }
    // Cleared by every form edit and passed to saveSipFax together with the other states; while
    // true, the saved confirmation is shown.
    val saved = remember { mutableStateOf(false) }

    // Runs once per entry into the composition; it reads the transport and the stored config
    // separately and only checks whether a password exists.
    LaunchedEffect(Unit) {
        transport.value = store.transport()
        val stored = store.load()
        server.value = stored.server
        user.value = stored.user
        authUser.value = stored.authUser
        proxy.value = stored.proxy
        secure.value = stored.secure
        t38.value = stored.t38
        receive.value = stored.receive
        // The stored ring duration is an Int and is turned back into text for the field.
        ringSeconds.value = stored.ringSeconds.toString()
        receiveMobile.value = stored.receiveMobile
        passwordStored.value = store.password().isNotEmpty()
        // Set last so the form appears only once every stored value is in place.
        loaded.value = true
    }
    // Reception is one setting with the fax section and the tile: the switch follows the stored value.
    LaunchedEffect(Unit) { receiveEnabledChanges(context).collect { receive.value = it } }
    // Early return from a composable: nothing of the card is emitted until loading completes,
    // while the two LaunchedEffects above keep running.
    if (!loaded.value) return

    // All controls sit in one padded column with 8 dp between items.
    FaxCard(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Den Sendeweg waehlen: FRITZ!Box (CAPI) oder SIP.
            Column(Modifier.selectableGroup()) {
                // Transport choices. Unlike every other field, selecting one is persisted
                // immediately through saveTransport, without the Save button and without touching
                // the saved flag.
                listOf(
                    FaxTransport.CAPI to R.string.sipfax_route_box,
                    FaxTransport.SIP to R.string.sipfax_route_sip,
                ).forEach { (route, labelRes) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = transport.value == route,
                                role = Role.RadioButton,
                                onClick = {
                                    transport.value = route
                                    scope.launch { saveTransport(store, route) }
                                },
                            )
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the row's selectable modifier handles clicks and
                        // accessibility, and the radio button only shows the state.
                        RadioButton(selected = transport.value == route, onClick = null)
                        Spacer(Modifier.width(12.dp))
                        Text(stringResource(labelRes), style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
            // This hint stays visible for both transports, above the SIP-only block.
            Text(
                stringResource(R.string.sipfax_route_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Everything from here to the brace marked as the end of the SIP branch is shown only
            // for the SIP transport; with CAPI, only the choice and its hint remain.
            if (transport.value == FaxTransport.SIP) {
            Text(stringResource(R.string.sipfax_template), style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip counts as selected only when the server field equals its server exactly,
                // so typing a matching address highlights it too. OTHER is never shown as
                // selected, and clicking it changes no field but still clears the saved flag.
                SipFaxTemplate.entries.forEach { tpl ->
                    FaxFilterChip(
                        selected = tpl != SipFaxTemplate.OTHER && server.value == tpl.server,
                        onClick = {
                            if (tpl != SipFaxTemplate.OTHER) {
                                // A template sets only server and secure; user, auth user,
                                // password and proxy keep what was typed.
                                server.value = tpl.server
                                secure.value = tpl.secure
                            }
                            saved.value = false
                        },
                        label = { Text(stringResource(sipTemplateName(tpl))) },
                    )
                }
            }
            Text(
                stringResource(R.string.sipfax_template_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = server.value,
                onValueChange = { server.value = it; saved.value = false },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.sipfax_server)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            OutlinedTextField(
                value = user.value,
                onValueChange = { user.value = it; saved.value = false },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.sipfax_user)) },
                singleLine = true,
            )
            OutlinedTextField(
                value = authUser.value,
                onValueChange = { authUser.value = it; saved.value = false },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.sipfax_auth_user)) },
                singleLine = true,
            )
            // Masked with PasswordVisualTransformation and a password keyboard; its value is not
            // pre-filled from the store.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it; saved.value = false },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(
                        stringResource(
                            if (passwordStored.value && password.value.isEmpty()) {
                                // The stored label applies only while the store holds a password
                                // and nothing has been typed; the first typed character switches
                                // back to the plain label.
                                R.string.sipfax_password_stored
                            } else {
                                R.string.sipfax_password
                            },
                        ),
                    )
                },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            OutlinedTextField(
                value = proxy.value,
                onValueChange = { proxy.value = it; saved.value = false },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.sipfax_proxy)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            // Label and hint take the remaining width through weight(1f), so the switch stays at
            // the end of the row.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.sipfax_secure), style = MaterialTheme.typography.bodyLarge)
                    Text(
                        stringResource(R.string.sipfax_secure_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(
                    checked = secure.value,
                    onCheckedChange = { secure.value = it; saved.value = false },
                )
            }
            // The T.38 mode is a single choice among the three listed modes.
            Text(stringResource(R.string.sipfax_t38), style = MaterialTheme.typography.titleSmall)
            Column(Modifier.selectableGroup()) {
                // Same radio pattern as the transport choice, but a T.38 change only updates state
                // and waits for Save.
                listOf(
                    T38Mode.OFF to R.string.sipfax_t38_off,
                    T38Mode.ACCEPT to R.string.sipfax_t38_accept,
                    T38Mode.REQUEST to R.string.sipfax_t38_request,
                ).forEach { (mode, labelRes) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = t38.value == mode,
                                role = Role.RadioButton,
                                onClick = { t38.value = mode; saved.value = false },
                            )
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = t38.value == mode, onClick = null)
                        Spacer(Modifier.width(12.dp))
                        Text(stringResource(labelRes), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            // Empfang ist an die Edition gebunden: ohne Freischaltung bleibt
            // der Schalter aus und oeffnet stattdessen das Editionsblatt.
            val receiveGateState = editionState()
            // Recomputed on every recomposition from the edition state, so unlocking the edition
            // enables the switch below without a reload.
            val canReceive = receiveGateState.value.allows(Feature.EMPFANG)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.sipfax_receive_title),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                FeatureHint(Feature.EMPFANG)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.sipfax_receive), style = MaterialTheme.typography.bodyLarge)
                    Text(
                        stringResource(R.string.sipfax_receive_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Shows as on only when both the stored value and the edition allow it. When
                // reception is not allowed, the receive state itself is left untouched, so a
                // stored true shows again once unlocked.
                Switch(
                    checked = receive.value && canReceive,
                    onCheckedChange = { on ->
                        if (canReceive) {
                            receive.value = on
                            saved.value = false
                        } else {
                            // Without the feature, a toggle attempt changes nothing and only
                            // requests the edition sheet.
                            EditionSheetRequests.show(Feature.EMPFANG)
                        }
                    },
                )
            }
            Text(
                stringResource(R.string.sipfax_receive_warning),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            // Ring duration and mobile reception are editable only while reception is on and
            // allowed; their values stay in state and are still passed to saveSipFax when hidden.
            if (receive.value && canReceive) {
                // Input is reduced to digits and at most two characters, e.g. "4a5b6" becomes
                // "456" and then "45"; sipFaxConfig then clamps 45 to 30.
                OutlinedTextField(
                    value = ringSeconds.value,
                    onValueChange = {
                        ringSeconds.value = it.filter { c -> c.isDigit() }.take(2)
                        saved.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.sipfax_ring)) },
                    supportingText = { Text(stringResource(R.string.sipfax_ring_hint)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.sipfax_receive_mobile), style = MaterialTheme.typography.bodyLarge)
                        Text(
                            stringResource(R.string.sipfax_receive_mobile_hint),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Switch(
                        checked = receiveMobile.value,
                        onCheckedChange = { receiveMobile.value = it; saved.value = false },
                    )
                }
            }
            // Save and check sit side by side and share the same server and user precondition.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The button needs a non-blank server and user; the password plays no part in
                // enabling it.
                Button(
                    enabled = server.value.isNotBlank() && user.value.isNotBlank(),
                    onClick = {
                        scope.launch {
                            saveSipFax(
                                store, server, user, authUser, proxy, secure, t38, receive,
                                ringSeconds, receiveMobile, password, context, passwordStored, saved,
                            )
                        }
                    },
                ) { Text(stringResource(R.string.sipfax_save)) }
                // Disabled while a check runs, so a second tap cannot start a parallel check;
                // checking is set and the old message cleared before the coroutine starts.
                TextButton(
                    enabled = !checking.value &&
                        server.value.isNotBlank() && user.value.isNotBlank(),
                    onClick = {
                        checking.value = true
                        checkMessage.value = null
                        scope.launch {
                            // Gets the message and checking states so the coroutine can report
                            // back; the form states passed are the same as for saving.
                            checkSipRegistration(
                                store, server, user, authUser, proxy, secure, t38, receive,
                                ringSeconds, receiveMobile, password, context, checkMessage, checking,
                            )
                        }
                    },
                ) { Text(stringResource(R.string.sipfax_check)) }
            }
            // Stays visible until the next edit clears the saved flag.
            if (saved.value) {
                Text(stringResource(R.string.sipfax_saved),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall)
            }
            if (checking.value) {
                Text(stringResource(R.string.sipfax_checking), style = MaterialTheme.typography.bodySmall)
            }
            // Shows the result of the last check or box import; both write this same state, so the
            // newer result replaces the older one.
            checkMessage.value?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
            TextButton(
                onClick = {
                    scope.launch {
                        // Import from the box; a null result leaves all fields as they are.
                        val imported = SipAccountImport.fromBox(context)
                        if (imported != null) {
                            server.value = imported.server
                            user.value = imported.user
                            authUser.value = imported.authUser
                            proxy.value = imported.proxy
                            secure.value = imported.secure
                            // The imported password goes straight into the field, which also
                            // switches the password label away from the stored hint.
                            password.value = imported.password
                            saved.value = false
                        }
                        // Written on both paths: a null import clears any earlier message,
                        // otherwise the import's own message is shown.
                        checkMessage.value = imported?.message
                    }
                },
            ) { Text(stringResource(R.string.sipfax_import)) }
            // Der SIP-Zugang der Telefon-Einstellungen; fehlt er, steht der Hinweis darunter.
            val fromPhone = remember { mutableStateOf("") }
            // The note is cleared before each load so that an earlier failure message does not
            // remain after a successful load.
            TextButton(
                onClick = {
                    fromPhone.value = ""
                    scope.launch {
                        loadSipSettingsFromPhone(context, server, user, authUser, proxy, secure, password, saved, fromPhone)
                    }
                },
            ) { Text(stringResource(R.string.sipfax_from_phone)) }
            // Only the failure path writes fromPhone, so nothing shows here after a successful
            // load.
            if (fromPhone.value.isNotEmpty()) Text(fromPhone.value, style = MaterialTheme.typography.bodyMedium)
            TextButton(
                onClick = { showGuide.value = !showGuide.value },
            ) { Text(stringResource(R.string.sipfax_guide)) }
            // Visibility comes from a saveable toggle flipped by the button above.
            if (showGuide.value) {
                Text(stringResource(R.string.sipfax_guide),
                    style = MaterialTheme.typography.bodySmall)
            }
            } // if SIP-Weg
        }
    }
}

/**
 * An exhaustive when over the enum, so a new SipFaxTemplate entry does not compile until it gets a
 * label here.
 */
internal fun sipTemplateName(t: SipFaxTemplate): Int = when (t) {
    SipFaxTemplate.FRITZBOX -> R.string.sipfax_tpl_fritzbox
    SipFaxTemplate.SIPGATE -> R.string.sipfax_tpl_sipgate
    SipFaxTemplate.EASYBELL -> R.string.sipfax_tpl_easybell
    SipFaxTemplate.TELEKOM -> R.string.sipfax_tpl_telekom
    SipFaxTemplate.OTHER -> R.string.sipfax_tpl_other
}

/**
 * Prueft, ob mit den eingegebenen Daten eine SIP-Registrierung gelingt, und
 * haengt bei Erfolg an, unter welcher Adresse und welchem Port uns der
 * Anbieter im Internet sieht.
 */
internal fun checkRegistration(
    config: SipFaxConfig,
    password: String,
    natText: String,
    dns: () -> List<InetAddress>,
): String {
    // The account is built from the config plus the separately passed password, and the dns
    // function is handed to the agent unchanged.
    val agent = SipUserAgent(config.account(password), dns)
    try {
        // A failed start returns the agent's status text right away; the finally block still stops
        // the agent.
        if (!agent.start()) return agent.regText
        // checkRegistration does not suspend, so this wait holds the calling thread for as long as
        // it runs.
        val registered = agent.waitRegistered(8_000)
        // publicAddress is a pair used as the two format arguments, e.g. a natText of "%s:%s"
        // yields " · " followed by address and port; a null pair gives an empty suffix.
        val suffix = agent.publicAddress
            ?.let { addr -> " · " + natText.format(addr.first, addr.second) }
            ?: ""
        // The suffix is computed on both paths but appended only after a successful registration.
        return if (registered) agent.regText + suffix else agent.regText
    } finally {
        // Runs on every exit, including the early return and exceptions, so the agent is stopped
        // with a 1_500 limit each time.
        agent.stop(1_500)
    }
}

/**
 * Builds the config directly from the form strings; only ringSeconds is parsed, e.g. "12" gives
 * 12, "45" gives 30, and "" or "x" gives 8.
 */
internal fun sipFaxConfig(
    server: String, user: String, authUser: String, proxy: String,
    secure: Boolean, t38: T38Mode, receive: Boolean,
    ringSeconds: String, receiveMobile: Boolean,
) = SipFaxConfig(
    server, user, authUser, proxy, secure, t38, receive = receive,
    // Klingeldauer auf 0..30 Sekunden begrenzen, ungueltige Eingaben ergeben 8.
    ringSeconds = ringSeconds.toIntOrNull()?.coerceIn(0, 30) ?: 8,
    receiveMobile = receiveMobile,
)

/**
 * Copies the SIP account from the phone settings into the form states; the T.38, reception and
 * ring settings are not touched.
 */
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
    // Fields are copied only when the phone account is complete; an incomplete one changes no
    // field and only produces the note.
    if (ps.sipComplete) {
        server.value = ps.sipServer; user.value = ps.sipUser; authUser.value = ps.sipAuthUser
        proxy.value = ps.sipProxy; secure.value = ps.sipSecure; password.value = ps.sipPassword
        // Loaded values count as unsaved until Save is pressed.
        saved.value = false
    } else {
        // The text is resolved through the passed context because this code runs outside
        // composition, where stringResource cannot be used.
        result.value = context.getString(R.string.sipfax_from_phone_none)
    }
}
