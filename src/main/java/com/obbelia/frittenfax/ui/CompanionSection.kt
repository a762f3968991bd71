/*
 * Shows the phone side of a PC companion pairing in two places: a settings card (CompanionSection)
 * and a home card (CompanionHomeCard). Both read the stored pairing flow, Companion.reach and the
 * edition state. Pairing offers come from four sources: a scanned QR, a QR handed over through
 * CompanionRequests.pendingQr, a managed-config QR, and an address plus code typed into
 * CompanionCodeDialog. Every source goes through startPair, which asks before replacing a
 * different PC, and then doPair, which pairs in the section's coroutine scope. Progress, error,
 * success and confirmation are state owned by CompanionSection. The top-level helpers only receive
 * setter lambdas, so they hold no state of their own.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ads.findActivity
import com.obbelia.frittenfax.companion.Companion
import com.obbelia.frittenfax.companion.CompanionException
import com.obbelia.frittenfax.companion.CompanionPairing
import com.obbelia.frittenfax.companion.CompanionReach
import com.obbelia.frittenfax.companion.CompanionStatus
import com.obbelia.frittenfax.companion.CompanionSync
import com.obbelia.frittenfax.companion.PairOffer
import com.obbelia.frittenfax.license.Edition
import com.obbelia.frittenfax.license.Feature
import com.obbelia.frittenfax.license.ManagedConfig
import com.obbelia.frittenfax.phone.LocalNetworkAccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.Date
import java.util.Locale

/** Fehlertext für einen Kopplungsfehler. */
@Composable
fun companionErrorText(e: Throwable): String {
    // Parse problems from an Invalid offer are matched first, and each problem gets its own
    // string. Being composable, this function can only be called during composition, for example
    // from a dialog's text slot, not from a click handler.
    if (e is PairOffer.Invalid) {
        return stringResource(
            when (e.problem) {
                PairOffer.Problem.NOT_PAIRING -> R.string.companion_err_not_pairing
                PairOffer.Problem.FORMAT -> R.string.companion_err_format
                PairOffer.Problem.EXPIRED -> R.string.companion_err_expired
                PairOffer.Problem.ADDRESS -> R.string.companion_err_address
                PairOffer.Problem.CODE -> R.string.companion_err_code_format
            },
        )
    }
    if (e is CompanionException) {
        return when (e.kind) {
            CompanionException.Kind.UNREACHABLE -> unreachableText()
            CompanionException.Kind.OFFER -> stringResource(R.string.companion_err_offer)
            CompanionException.Kind.CODE -> stringResource(R.string.companion_err_code)
            CompanionException.Kind.TRIES -> stringResource(R.string.companion_err_tries)
            CompanionException.Kind.UNPAIRED -> stringResource(R.string.companion_err_unpaired)
            CompanionException.Kind.NEEDS_PRO -> stringResource(R.string.companion_err_needs_pro)
            CompanionException.Kind.NO_ACCESS -> stringResource(R.string.companion_err_no_access)
            CompanionException.Kind.BAD_RESPONSE -> stringResource(R.string.companion_err_bad_response)
            // SERVER is the only kind whose text takes an argument: the status stored in the
            // exception.
            CompanionException.Kind.SERVER ->
                stringResource(R.string.companion_err_server, e.status)
        }
    }
    // Every other Throwable, including a CompanionException subclass-free exception from
    // takePcLicense or pair, falls back to the unreachable text.
    return unreachableText()
}

/** Fehlt der Zugriff aufs lokale Netzwerk, wird das statt „nicht erreichbar" genannt. */
@Composable
private fun unreachableText(): String =
    stringResource(
        if (LocalNetworkAccess.missing(LocalContext.current)) {
            R.string.companion_err_no_local_network
        } else {
            R.string.companion_err_unreachable
        },
    )

/**
 * Statussatz zur Kopplung. Geordnet: „wird geprüft" und „nicht erreichbar" zuerst,
 * ein nötiges Update schlägt das Senden.
 */
@Composable
fun companionStateText(pairing: CompanionPairing, reach: CompanionReach): String {
    val context = LocalContext.current
    // A lastSeen of 0 or less counts as never seen and shows a dash. Otherwise
    // DateFormat.getTimeFormat follows the device's 12/24-hour setting.
    val last = if (pairing.lastSeen > 0) {
        DateFormat.getTimeFormat(context).format(Date(pairing.lastSeen))
    } else {
        "–"
    }
    val status = pairing.status
    // Branch order decides the text. With reach UNREACHABLE and status.protocol 2, the unreachable
    // text wins. With reach READY and faxRunning true, the sending text wins. Any reach value
    // other than CHECKING, UNREACHABLE or READY, or READY without a status, ends in the last-seen
    // text.
    return when {
        reach == CompanionReach.CHECKING -> stringResource(R.string.companion_state_checking)
        reach == CompanionReach.UNREACHABLE ->
            stringResource(R.string.companion_state_unreachable, last)
        // The update text comes before the sending text, so protocol 2 with a fax running still
        // asks for an update.
        status != null && status.protocol > 1 ->
            stringResource(R.string.companion_state_update_app)
        status != null && status.faxRunning -> stringResource(R.string.companion_state_sending)
        reach == CompanionReach.READY -> stringResource(R.string.companion_state_ready)
        else -> stringResource(R.string.companion_state_last, last)
    }
}

/** Die PC-Lizenz ist gültig und besser als unsere. */
private fun pcLicenseBetter(status: CompanionStatus?, edition: Edition): Boolean =
    status != null &&
        status.licenseValid &&
        Edition.fromTier(status.licenseTier).rank > edition.rank

/**
 * Der Begleiter auf dem Handy: koppeln, prüfen, umbenennen, trennen.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CompanionSection(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val app = context.applicationContext
    val scope = rememberCoroutineScope()
    // remember keeps one flow instance across recompositions, so collectAsState does not
    // resubscribe. Until the first value arrives, pairing is null and the unpaired hint shows
    // briefly.
    val pairing by remember { Companion.pairing(app) }.collectAsState(initial = null)
    // Name des PCs, der die Kopplung von seiner Seite entfernt hat.
    val removedBy by remember { Companion.removedByPc(app) }.collectAsState(initial = null)
    val reach by Companion.reach.collectAsState()
    val state by editionState()
    val qrAvailable = remember { QrScan.available(context) }
    // rememberSaveable keeps the name across configuration changes. The effect below reloads it
    // once each time the section enters composition.
    var deviceName by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { deviceName = Companion.deviceName(app) }
    // busy holds the PC name shown in the progress dialog, and null means no dialog. success holds
    // the PC name and this device's name for the done dialog.
    var busy by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    var success by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Ist schon ein anderer PC gekoppelt, wird vor dem Ersetzen gefragt.
    var confirmReplace by remember { mutableStateOf<PairOffer?>(null) }
    // These dialog flags survive configuration changes. busy, error, success and confirmReplace
    // are plain remember and are lost on recreation.
    var confirmForget by rememberSaveable { mutableStateOf(false) }
    var codeDialog by rememberSaveable { mutableStateOf(false) }
    var renameDialog by rememberSaveable { mutableStateOf(false) }
    // Von außen übergebener QR-Inhalt, der hier abgearbeitet wird.
    val pendingQr by CompanionRequests.pendingQr.collectAsState()

    // The request is cleared before handling, so the same content is not handled twice. The
    // pairing is read with first() because the collected state may still be its initial null.
    LaunchedEffect(pendingQr) {
        val raw = pendingQr ?: return@LaunchedEffect
        CompanionRequests.clear()
        // The stored pairing: the state is null until the flow's first value.
        takeQr(
            Companion.pairing(app).first(), { confirmReplace = it }, scope, { busy = it }, app,
            { success = it }, { error = it }, raw,
        )
    }
    // Ein per MDM vorgegebener QR-Inhalt koppelt, sofern nicht schon mit diesem PC gekoppelt.
    val managedQr =
        ManagedConfig.effective(ManagedConfig.values.collectAsState().value, state).begleiterQr
    // Re-keyed on pcId, so this runs again after any pairing change. If the parsed offer's pcId
    // equals the stored one, nothing happens: with managed PC "A" and stored "A" it is skipped,
    // and with nothing stored takeQr pairs directly. Content that does not parse goes to takeQr,
    // which shows the Invalid error.
    LaunchedEffect(managedQr, pairing?.pcId) {
        if (managedQr.isBlank()) return@LaunchedEffect
        // The stored pairing: the state is null until the flow's first value.
        val paired = Companion.pairing(app).first()
        val offer = runCatching { PairOffer.parseQr(managedQr) }.getOrNull()
        if (offer == null || offer.pcId != paired?.pcId) {
            takeQr(
                paired, { confirmReplace = it }, scope, { busy = it }, app,
                { success = it }, { error = it }, managedQr,
            )
        }
    }
    // Refreshes whenever the paired PC changes, and does nothing while unpaired.
    LaunchedEffect(pairing?.pcId) {
        if (pairing != null) Companion.refresh(app, false)
    }

    FaxCard(modifier = modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            LocalNetworkHint(R.string.companion_local_network_hint) {
                scope.launch { Companion.refresh(app) }
            }
            // The notice stays while removedByPc yields a non-null name. A blank name is shown as
            // "PC". OK only calls clearRemovedByPc.
            removedBy?.let { pc ->
                Text(
                    stringResource(R.string.companion_removed_by_pc, pc.ifBlank { "PC" }),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextButton(onClick = { scope.launch { Companion.clearRemovedByPc(app) } }) {
                    Text(stringResource(android.R.string.ok))
                }
            }
            // Copied into a local so the null checks below smart-cast; delegated state cannot be
            // smart-cast.
            val current = pairing
            if (current == null) {
                Text(
                    stringResource(R.string.companion_hint),
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // An unnamed PC is shown by its host.
                Text(
                    stringResource(
                        R.string.companion_paired_with,
                        current.pcName.ifBlank { current.host },
                    ),
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    companionStateText(current, reach),
                    color = if (reach == CompanionReach.UNREACHABLE) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The edition and version line only appears once the stored pairing carries a
                // status.
                current.status?.let { status ->
                    Text(
                        stringResource(
                            R.string.companion_pc_edition,
                            editionName(Edition.fromTier(status.edition)),
                            status.version,
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.companion_device_name, deviceName),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = { renameDialog = true }) {
                    Text(stringResource(R.string.companion_rename))
                }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Without an activity from findActivity, the click does nothing. A scanned text
                // goes through takeQr using the pairing value from the last composition. The
                // trailing callback reports an Invalid with NOT_PAIRING.
                if (qrAvailable) {
                    Button(onClick = {
                        context.findActivity()?.let { activity ->
                            QrScan.scan(
                                activity,
                                { raw ->
                                    takeQr(
                                        pairing, { confirmReplace = it }, scope, { busy = it }, app,
                                        { success = it }, { error = it }, raw,
                                    )
                                },
                            ) { error = PairOffer.Invalid(PairOffer.Problem.NOT_PAIRING) }
                        }
                    }) {
                        Text(
                            stringResource(
                                if (current == null) R.string.companion_pair else R.string.companion_pair_again,
                            ),
                        )
                    }
                }
                // Pairing by code is offered in both states, paired and unpaired.
                OutlinedButton(onClick = { codeDialog = true }) {
                    Text(stringResource(R.string.companion_code_title))
                }
                if (current != null) {
                    OutlinedButton(onClick = { scope.launch { Companion.refresh(app) } }) {
                        Text(stringResource(R.string.companion_refresh))
                    }
                    // Shown only when the PC license is valid and its tier ranks above the paid
                    // edition, and the license is neither managed nor a demo. For example, a paid
                    // rank of 0 against a PC tier of rank 1 shows the button. Failures from
                    // takePcLicense go to the error dialog.
                    if (pcLicenseBetter(current.status, state.paidEdition) &&
                        !state.managedLicense &&
                        !state.demo
                    ) {
                        OutlinedButton(onClick = {
                            scope.launch {
                                try {
                                    CompanionSync.takePcLicense(app, current)
                                } catch (e: Exception) {
                                    error = e
                                }
                            }
                        }) {
                            Text(stringResource(R.string.companion_take_pc_license))
                        }
                    }
                    // Forgetting is never immediate; it opens the confirmation below.
                    TextButton(onClick = { confirmForget = true }) {
                        Text(stringResource(R.string.companion_forget))
                    }
                }
            }
            // The locked line shows while unpaired or while the feature is not allowed. Paired,
            // allowed and in demo, neither the locked line nor CompanionProActions appears.
            if (!(current != null && state.allows(Feature.BEGLEITER))) {
                LockedLine(stringResource(R.string.companion_pro_line), Feature.BEGLEITER)
            }
            if (current != null && state.allows(Feature.BEGLEITER) && !state.demo) {
                CompanionProActions(current)
            }
        }
    }

    // No dismiss action and no buttons, so the user cannot close it. It disappears when doPair's
    // finally clears busy.
    busy?.let { name ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            text = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator()
                    Text(stringResource(R.string.companion_pairing, name))
                }
            },
        )
    }

    error?.let { e ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = {
                TextButton(onClick = { error = null }) {
                    Text(stringResource(R.string.about_done))
                }
            },
            title = { Text(stringResource(R.string.companion_title)) },
            text = { Text(companionErrorText(e)) },
        )
    }

    // Destructured into the PC name and this device's name, in the order doPair stores them.
    success?.let { (pc, name) ->
        AlertDialog(
            onDismissRequest = { success = null },
            confirmButton = {
                TextButton(onClick = { success = null }) {
                    Text(stringResource(R.string.about_done))
                }
            },
            title = { Text(stringResource(R.string.companion_title)) },
            text = { Text(stringResource(R.string.companion_paired_done, pc, name)) },
        )
    }

    // Confirming calls doPair directly and skips startPair, so the replace question is not asked a
    // second time. The question names the stored PC, or uses an empty string while none is loaded.
    confirmReplace?.let { offer ->
        AlertDialog(
            onDismissRequest = { confirmReplace = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmReplace = null
                    doPair(
                        scope, { busy = it }, app, { success = it }, { error = it }, offer,
                    )
                }) { Text(stringResource(R.string.companion_replace)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmReplace = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.companion_replace)) },
            text = {
                Text(stringResource(R.string.companion_replace_q, pairing?.pcName ?: ""))
            },
        )
    }

    // forget runs in the section's scope. No error is caught here, so nothing reaches the error
    // dialog from it.
    if (confirmForget) {
        AlertDialog(
            onDismissRequest = { confirmForget = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmForget = false
                    scope.launch { CompanionSync.forget(app) }
                }) { Text(stringResource(R.string.companion_forget)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmForget = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.companion_forget)) },
            text = { Text(stringResource(R.string.companion_forget_q, pairing?.pcName ?: "")) },
        )
    }

    // onPair returns null after startPair has been called, or returns the Invalid so the code
    // dialog can show it under its fields. The code dialog closes first, so a replace question
    // does not stack on top of it.
    if (codeDialog) {
        CompanionCodeDialog(
            onDismiss = { codeDialog = false },
            onPair = { address, code ->
                try {
                    val offer = PairOffer.fromCode(address, code)
                    codeDialog = false
                    startPair(
                        pairing, { confirmReplace = it }, scope, { busy = it }, app,
                        { success = it }, { error = it }, offer,
                    )
                    null
                } catch (invalid: PairOffer.Invalid) {
                    invalid
                }
            },
        )
    }

    if (renameDialog) {
        // Seeded from deviceName each time the dialog opens. The state lives inside the if, so
        // closing drops any unsaved edit.
        var name by rememberSaveable { mutableStateOf(deviceName) }
        AlertDialog(
            onDismissRequest = { renameDialog = false },
            confirmButton = {
                TextButton(
                    enabled = name.isNotBlank(),
                    onClick = {
                        renameDialog = false
                        scope.launch {
                            // The name is read back after saving, so the label shows what
                            // deviceName returns rather than the typed text.
                            Companion.setDeviceName(app, name)
                            deviceName = Companion.deviceName(app)
                        }
                    },
                ) { Text(stringResource(R.string.about_done)) }
            },
            dismissButton = {
                TextButton(onClick = { renameDialog = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.companion_rename)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Input is cut to 40 characters, and Done stays disabled while the text is
                    // blank.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.take(40) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    Text(
                        stringResource(R.string.companion_rename_hint),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }
}

/** Koppelt im Hintergrund; solange zeigt ein Dialog den Namen des PCs. */
private fun doPair(
    scope: CoroutineScope,
    setBusy: (String?) -> Unit,
    context: Context,
    setSuccess: (Pair<String, String>?) -> Unit,
    setError: (Throwable?) -> Unit,
    offer: PairOffer,
) {
    // The progress dialog names the offer's PC, or its host when the name is blank.
    setBusy(offer.name.ifBlank { offer.host })
    // The scope comes from rememberCoroutineScope, so the work is cancelled when the section
    // leaves composition, and finally still clears busy. Success is stored before the refresh, so
    // a refresh failure also ends up in the error dialog.
    scope.launch {
        try {
            val result = Companion.pair(context, offer)
            setSuccess(result.name to Companion.deviceName(context))
            Companion.refresh(context)
        } catch (e: Exception) {
            setError(e)
        } finally {
            setBusy(null)
        }
    }
}

/** Angebot annehmen — oder erst fragen, wenn schon ein anderer PC gekoppelt ist. */
private fun startPair(
    pairing: CompanionPairing?,
    setConfirm: (PairOffer?) -> Unit,
    scope: CoroutineScope,
    setBusy: (String?) -> Unit,
    context: Context,
    setSuccess: (Pair<String, String>?) -> Unit,
    setError: (Throwable?) -> Unit,
    offer: PairOffer,
) {
    // The user is asked when a pairing exists and the offer's pcId is empty or differs. With
    // stored "A", an offer "A" pairs directly; an offer "B" or "" asks first, because an empty id
    // cannot be matched. Without a pairing, every offer pairs directly.
    if (pairing != null && (offer.pcId.isEmpty() || offer.pcId != pairing.pcId)) {
        setConfirm(offer)
        return
    }
    doPair(scope, setBusy, context, setSuccess, setError, offer)
}

/** Einen QR-Inhalt durch dieselbe Prüfung schicken wie jedes andere Angebot. */
private fun takeQr(
    pairing: CompanionPairing?,
    setConfirm: (PairOffer?) -> Unit,
    scope: CoroutineScope,
    setBusy: (String?) -> Unit,
    context: Context,
    setSuccess: (Pair<String, String>?) -> Unit,
    setError: (Throwable?) -> Unit,
    raw: String,
) {
    // Only PairOffer.Invalid from parsing is caught here and shown in the error dialog. Pairing
    // failures are handled inside doPair.
    try {
        val offer = PairOffer.parseQr(raw)
        startPair(pairing, setConfirm, scope, setBusy, context, setSuccess, setError, offer)
    } catch (invalid: PairOffer.Invalid) {
        setError(invalid)
    }
}

/** Kopplung über Adresse und Code aus der PC-App. Das Format wird vor dem Senden geprüft. */
@Composable
private fun CompanionCodeDialog(
    onDismiss: () -> Unit,
    onPair: (address: String, code: String) -> PairOffer.Invalid?,
) {
    // Address and code survive configuration changes. The last Invalid is plain remember and is
    // cleared by any edit.
    var address by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var invalid by remember { mutableStateOf<PairOffer.Invalid?>(null) }
    // The pair button is enabled only when both fields are non-blank. Its result is kept in
    // invalid, so a null from onPair clears the message.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = address.isNotBlank() && code.isNotBlank(),
                onClick = { invalid = onPair(address, code) },
            ) { Text(stringResource(R.string.companion_pair_button)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.about_done)) }
        },
        title = { Text(stringResource(R.string.companion_code_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(R.string.companion_code_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Whitespace is trimmed on every keystroke, so spaces cannot be typed into the
                // address at all.
                OutlinedTextField(
                    value = address,
                    onValueChange = {
                        address = it.trim()
                        invalid = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.companion_code_address)) },
                    placeholder = { Text("203.0.113.10") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                )
                // Input is uppercased with Locale.ROOT, so the Turkish dotted-i rule does not
                // apply, and cut to 24 characters.
                OutlinedTextField(
                    value = code,
                    onValueChange = {
                        code = it.uppercase(Locale.ROOT).take(24)
                        invalid = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.companion_code_title)) },
                    placeholder = { Text("WORD.WORD.WORD.WORD") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        keyboardType = KeyboardType.Ascii,
                    ),
                    singleLine = true,
                )
                invalid?.let {
                    Text(
                        companionErrorText(it),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/**
 * Karte auf dem Start: erscheint nur, wenn gekoppelt und der Begleiter freigeschaltet
 * ist. Mit Freischaltung wird der Stand minütlich aufgefrischt.
 */
@Composable
fun CompanionHomeCard(onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // The application context is used because it is captured by the long-running effect below.
    val context = LocalContext.current.applicationContext
    val pairing by remember { Companion.pairing(context) }.collectAsState(initial = null)
    val reach by Companion.reach.collectAsState()
    val state by editionState()
    val premium = state.allows(Feature.BEGLEITER)
    val paired = pairing != null
    // Keyed on paired and premium, so changing either cancels the running loop and starts over.
    // While unpaired nothing runs. Once paired there is one refresh. With the feature allowed, a
    // quiet sync follows, then a refresh(context, false) every 60 seconds until the keys change or
    // the card leaves composition.
    LaunchedEffect(paired, premium) {
        if (!paired) return@LaunchedEffect
        Companion.refresh(context)
        if (premium) CompanionSync.syncQuietly(context)
        while (premium) {
            delay(60_000)
            Companion.refresh(context, false)
        }
    }
    // These early returns come after the effect is declared, so the one-time refresh still runs
    // for a pairing without premium, even though no card is shown.
    val current = pairing ?: return
    if (!premium) return
    FaxCard(
        modifier = modifier.fillMaxWidth(),
        onClick = onOpen,
    ) {
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                stringResource(
                    R.string.companion_home_title,
                    current.pcName.ifBlank { current.host },
                    companionStateText(current, reach),
                ),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Bei unerreichbarem PC werden keine Zähler gezeigt.
            val shown = current.status?.takeIf { reach != CompanionReach.UNREACHABLE }
            // Counters come from the last stored status, and are left out while the PC is
            // unreachable.
            shown?.let {
                val parts = buildList {
                    // newReceived is passed twice: once to pick the plural form and once as the
                    // format argument. With 3 new faxes and 0 waiting, only one part is built.
                    if (it.newReceived > 0) add(pluralStringResource(R.plurals.companion_home_new, it.newReceived, it.newReceived))
                    if (it.queueWaiting > 0) add(stringResource(R.string.companion_home_queue, it.queueWaiting))
                }
                // With both counts at zero, no second line is drawn.
                if (parts.isNotEmpty()) {
                    Text(
                        parts.joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
