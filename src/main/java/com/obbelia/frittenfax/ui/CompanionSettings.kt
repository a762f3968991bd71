/*
 * Drives contact sync with a paired PC and an import of the PC's fax settings onto the phone.
 * CompanionProActions keeps its UI state in remembered Compose state. Its sync button runs
 * CompanionSync.syncContacts in a coroutine, and the result opens one of three outcomes: an
 * overwrite-preview dialog, an error dialog, or a toast together with daily scheduling and a
 * refreshed last-sync time. PcSettingsDialog fetches the PC settings once when it appears and
 * lists them as checkable rows. On save it stores and applies only the checked items, in that
 * order.
 */
@file:JvmName("CompanionSettingsKt")

package com.obbelia.frittenfax.ui

import android.content.Context
import android.text.format.DateFormat
import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.companion.CompanionPairing
import com.obbelia.frittenfax.companion.CompanionSync
import com.obbelia.frittenfax.companion.ContactSync

import java.util.Date

import kotlinx.coroutines.launch

/**
 * Syncs the contacts with the paired PC and opens the PC's fax settings.
 */
@Composable
fun CompanionProActions(pairing: CompanionPairing) {
    // The application context is what the launched coroutines, the Toasts and the date formatters
    // all receive.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // While true, this disables the sync button and shows the spinner; every result branch in
    // runSync resets it.
    var syncBusy by remember { mutableStateOf(false) }
    // A non-null value shows the overwrite-confirmation dialog built from its counts.
    var preview by remember { mutableStateOf<ContactSync.Preview?>(null) }
    var syncError by remember { mutableStateOf<Throwable?>(null) }
    // Zero means no sync is known, and the "never" text is shown instead of a date.
    var lastSync by remember { mutableStateOf(0L) }
    var settingsOpen by remember { mutableStateOf(false) }

    // Keyed on Unit, so the stored time is read once on first composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { lastSync = CompanionSync.lastSync(context) }

    // This is read during composition because stringResource cannot be called inside the coroutine
    // that shows the toast.
    val doneText = stringResource(R.string.contacts_sync_done)
    // The first run passes false. If the sync answers NeedsConfirm, the dialog's overwrite button
    // calls this again with true.
    fun runSync(confirmOverwrite: Boolean) {
        syncBusy = true
        scope.launch {
            when (val result = CompanionSync.syncContacts(context, confirmOverwrite)) {
                is CompanionSync.SyncResult.NeedsConfirm -> {
                    preview = result.preview
                    // Busy is cleared so the button works again while the preview dialog is open.
                    syncBusy = false
                }
                is CompanionSync.SyncResult.Done -> {
                    // Daily syncing is scheduled only after a sync has completed, never after a
                    // failure or an unconfirmed preview.
                    CompanionSync.scheduleDaily(context)
                    lastSync = CompanionSync.lastSync(context)
                    // The fromPc and toPc counts fill the placeholders of the done string in that
                    // order.
                    Toast.makeText(
                        context,
                        doneText.format(result.fromPc, result.toPc),
                        Toast.LENGTH_LONG,
                    ).show()
                    syncBusy = false
                }
                is CompanionSync.SyncResult.Failed -> {
                    syncError = result.error
                    syncBusy = false
                }
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled while busy so that a second sync cannot start before the first one reports
            // back.
            OutlinedButton(onClick = { runSync(false) }, enabled = !syncBusy) {
                Text(stringResource(R.string.contacts_sync_action))
            }
            if (syncBusy) {
                CircularProgressIndicator(Modifier.heightIn(max = 24.dp))
            }
        }
        // Date and time are formatted with the device's own date and time settings and joined by a
        // space; for example, a date and a time come out as "<date> <time>".
        Text(
            if (lastSync > 0L) {
                stringResource(
                    R.string.contacts_sync_last,
                    DateFormat.getDateFormat(context).format(Date(lastSync)) +
                        " " + DateFormat.getTimeFormat(context).format(Date(lastSync)),
                )
            } else {
                stringResource(R.string.contacts_sync_never)
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // This button does not depend on syncBusy, so the settings dialog can be opened during a
        // sync.
        OutlinedButton(onClick = { settingsOpen = true }) {
            Text(stringResource(R.string.pc_settings_fetch_action))
        }
    }

    // Close or dismiss only clears the preview, and nothing is written. Overwrite clears it first,
    // then reruns the sync with confirmation, which sets busy again.
    preview?.let { result ->
        AlertDialog(
            onDismissRequest = { preview = null },
            confirmButton = {
                TextButton(onClick = { preview = null; runSync(true) }) {
                    Text(stringResource(R.string.contacts_sync_overwrite))
                }
            },
            dismissButton = {
                TextButton(onClick = { preview = null }) { Text(stringResource(R.string.close)) }
            },
            title = { Text(stringResource(R.string.contacts_sync)) },
            text = {
                Text(
                    stringResource(
                        R.string.contacts_sync_preview,
                        result.fromPc,
                        result.fromPhone,
                        result.different,
                    ),
                )
            },
        )
    }

    // Cleared on close or dismiss; the text comes from companionErrorText.
    syncError?.let { error ->
        AlertDialog(
            onDismissRequest = { syncError = null },
            confirmButton = {
                TextButton(onClick = { syncError = null }) { Text(stringResource(R.string.close)) }
            },
            title = { Text(stringResource(R.string.contacts_sync)) },
            text = { Text(companionErrorText(error)) },
        )
    }

    // credentialsAllowed is false both when status is null and when its flag is false.
    if (settingsOpen) {
        PcSettingsDialog(
            credentialsAllowed = pairing.status?.credentialsAllowed == true,
            onClose = { settingsOpen = false },
        )
    }
}

/** Fetches and shows the PC's fax settings, copies the selected parts onto this phone. */
@Composable
private fun PcSettingsDialog(credentialsAllowed: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Null while the fetch is running; the save button and the item list both wait for it.
    var pc by remember { mutableStateOf<CompanionSync.PcSettings?>(null) }
    var fetchError by remember { mutableStateOf<Throwable?>(null) }
    // Credentials are opt-in, everything else is preselected.
    var selected by remember {
        mutableStateOf(
            CompanionSync.Item.entries.toSet() - CompanionSync.Item.CREDENTIALS,
        )
    }
    // True from tapping save until a failure, which blocks repeated saves; on success the dialog
    // closes instead.
    var pcSaving by remember { mutableStateOf(false) }

    // Any exception from the fetch is caught into fetchError, which replaces the dialog content
    // with error text.
    LaunchedEffect(Unit) {
        runCatching { CompanionSync.fetchSettings(context, false) }
            .onSuccess { pc = it }
            .onFailure { fetchError = it }
    }

    val doneText = stringResource(R.string.pc_settings_done)
    // Save is enabled only when settings are loaded, at least one item is checked and no save is
    // running, which makes the pc!! below hold.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                enabled = pc != null && selected.isNotEmpty() && !pcSaving,
                onClick = {
                    pcSaving = true
                    scope.launch {
                        // The settings are stored first and applied second. If either call throws,
                        // apply may not have run, the error is shown and saving can be retried.
                        runCatching {
                            CompanionSync.saveSettings(context, pc!!, selected)
                            CompanionSync.apply(context, pc!!, selected)
                        }
                            .onSuccess {
                                Toast.makeText(context, doneText, Toast.LENGTH_LONG).show()
                                onClose()
                            }
                            .onFailure {
                                // Nothing clears fetchError afterwards, so from this point on the
                                // error text replaces the list until the dialog closes.
                                fetchError = it
                                pcSaving = false
                            }
                    }
                },
            ) {
                Text(stringResource(R.string.pc_settings_save))
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text(stringResource(R.string.close)) }
        },
        title = { Text(stringResource(R.string.pc_settings_title)) },
        text = {
            val settings = pc
            when {
                // The error is checked before pc, so a save failure hides the list even though
                // settings are loaded.
                fetchError != null -> Text(companionErrorText(fetchError!!))
                settings == null -> CircularProgressIndicator()
                else -> Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        stringResource(R.string.pc_settings_hint),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // With the org.json opt getters, missing keys yield "" for strings, 0 for ints
                    // and the given default for booleans.
                    val json = settings.json
                    val yes = stringResource(R.string.pc_settings_on)
                    val no = stringResource(R.string.pc_settings_off)
                    // Each entry pairs an item with a label resource and a display value, and the
                    // list order is the row order. Items such as LOGO or PROFILES stay in selected
                    // when their rows are left out, and they still reach save and apply.
                    buildList {
                        add(CompanionSync.Item.IDENT to (R.string.settings_ident to json.optString("ident")))
                        add(CompanionSync.Item.HEADER to (R.string.settings_header to json.optString("header")))
                        add(CompanionSync.Item.CALLING to (R.string.settings_calling to json.optString("calling")))
                        // Only the first line is shown; "A\nB" displays as "A".
                        add(
                            CompanionSync.Item.COMPANY to (R.string.pc_settings_company
                                to (json.optString("cover_company").lineSequence().firstOrNull() ?: "")),
                        )
                        add(
                            CompanionSync.Item.FOOTER to (R.string.pc_settings_footer
                                to json.optString("cover_footer")),
                        )
                        // The logo has no text value, so a check mark is shown when the PNG field
                        // is not blank.
                        if (json.optString("logo_png").isNotBlank()) {
                            add(CompanionSync.Item.LOGO to (R.string.pc_settings_logo to "\u2713"))
                        }
                        val profiles = settings.profiles
                        if (profiles.isNotEmpty()) {
                            // Profile names are joined with joinToString's default ", " separator.
                            add(
                                CompanionSync.Item.PROFILES to (R.string.pc_settings_profiles
                                    to profiles.joinToString { it.name }),
                            )
                        }
                        // The plus sign is always added, so a missing country shows just "+".
                        add(
                            CompanionSync.Item.COUNTRY to (R.string.pc_settings_country
                                to "+" + json.optString("country")),
                        )
                        add(CompanionSync.Item.PREFIX to (R.string.pc_settings_prefix to json.optString("prefix")))
                        // A missing ecm key counts as on.
                        add(
                            CompanionSync.Item.ECM to (R.string.pc_settings_ecm
                                to (if (json.optBoolean("ecm", true)) yes else no)),
                        )
                        // A missing key shows "0".
                        add(
                            CompanionSync.Item.SPEED to (R.string.pc_settings_speed
                                to json.optInt("max_speed").toString()),
                        )
                        add(
                            CompanionSync.Item.RETRIES to (R.string.pc_settings_retries
                                to json.optInt("retries").toString()),
                        )
                        // Even when offered, this row starts unchecked because the initial
                        // selection leaves CREDENTIALS out. Its empty value means only the label
                        // is shown.
                        if (credentialsAllowed) {
                            add(CompanionSync.Item.CREDENTIALS to (R.string.pc_settings_credentials to ""))
                        }
                    }.forEach { (item, labelValue) ->
                        val (label, value) = labelValue
                        // The whole row toggles the item with checkbox semantics.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .toggleable(
                                    value = item in selected,
                                    role = Role.Checkbox,
                                    onValueChange = { checked ->
                                        selected = if (checked) selected + item else selected - item
                                    },
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onCheckedChange is null, so taps reach only the row's toggleable and
                            // each tap flips the item once.
                            Checkbox(checked = item in selected, onCheckedChange = null)
                            Column {
                                Text(
                                    stringResource(label),
                                    fontWeight = FontWeight.Medium,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                // Blank values, including missing strings, show the label alone.
                                if (value.isNotBlank()) {
                                    Text(
                                        value,
                                        maxLines = 2,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                    // This note replaces the credentials row when the pairing status does not
                    // allow credentials.
                    if (!credentialsAllowed) {
                        Text(
                            stringResource(R.string.pc_settings_no_credentials),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
}
