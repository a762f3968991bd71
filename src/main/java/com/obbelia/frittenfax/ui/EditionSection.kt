/*
 * Compose UI that shows the current edition and license state and lets the user enter, scan,
 * confirm or remove a license key. EditionSection reads editionState() and wires the card's
 * buttons: key entry calls LicenseInput.requestEntry, scanned text goes to LicenseInput.handle,
 * and removal runs Entitlement.removeLicense on the IO dispatcher after a confirm dialog.
 * LicenseDialogsHost watches LicenseInput's entryRequested and pending flows. Typed, pasted or
 * file keys are applied directly by KeyEntryDialog, while a pending key is verified first and
 * applied only after the user confirms. reasonText and reasonTodo turn a LicenseReason into the
 * same messages on the card and in both dialogs.
 */
package com.obbelia.frittenfax.ui

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ads.findActivity
import com.obbelia.frittenfax.license.Edition
import com.obbelia.frittenfax.license.EditionState
import com.obbelia.frittenfax.license.LicenseInfo
import com.obbelia.frittenfax.license.LicenseNotices
import com.obbelia.frittenfax.license.LicenseReason
import com.obbelia.frittenfax.ui.theme.BrandGradient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Cap on key text from every source: typing, pasting and file reading. For example, a
 * 25000-character clipboard or file keeps only its first 20000 characters.
 */
private const val MAX_FILE_CHARS = 20000

// Edition status card, key entry dialog (paste or pick a file) and the
// confirmation dialog for a pending key.
@Composable
fun editionName(edition: Edition): String = stringResource(
    when (edition) {
        // The when has no else branch, so every Edition constant must appear here or the code
        // fails to compile.
        Edition.FREE -> R.string.edition_name_free
        Edition.PRO -> R.string.edition_name_pro
        Edition.BUSINESS -> R.string.edition_name_business
    },
)

/**
 * Returns a resource id rather than a string so non-composable code can pick it, and callers
 * resolve it with stringResource. With no else branch, a new LicenseReason constant must be mapped
 * here before the code compiles.
 */
fun reasonText(reason: LicenseReason): Int = when (reason) {
    LicenseReason.OK -> R.string.license_reason_ok
    LicenseReason.MISSING -> R.string.license_reason_missing
    LicenseReason.FORMAT -> R.string.license_reason_format
    LicenseReason.NO_PUBLIC_KEY -> R.string.license_reason_no_public_key
    LicenseReason.SIGNATURE -> R.string.license_reason_signature
    LicenseReason.VERSION -> R.string.license_reason_version
    LicenseReason.TIER -> R.string.license_reason_tier
    LicenseReason.BLOCKED -> R.string.license_reason_blocked
    LicenseReason.EXPIRED -> R.string.license_reason_expired
}

/**
 * Gives an optional follow-up hint shown under the reason. OK, MISSING, NO_PUBLIC_KEY, TIER and
 * BLOCKED return null, so callers show only the reason line. FORMAT and SIGNATURE share the same
 * copy hint.
 */
private fun reasonTodo(reason: LicenseReason): Int? = when (reason) {
    LicenseReason.FORMAT -> R.string.license_todo_copy
    LicenseReason.SIGNATURE -> R.string.license_todo_copy
    LicenseReason.VERSION -> R.string.license_todo_update
    LicenseReason.EXPIRED -> R.string.license_todo_expired
    else -> null
}

@Composable
fun EditionSection(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Delegated state, so the card recomposes whenever the edition state changes.
    val state by editionState()
    // rememberSaveable keeps the remove-confirmation dialog open across configuration changes such
    // as rotation.
    var confirmRemove by rememberSaveable { mutableStateOf(false) }
    // Availability is checked once while this section stays in composition, not on every
    // recomposition.
    val canScan = remember { QrScan.available(context) }
    // May be null when the context is not backed by an activity. The scan tap then does nothing,
    // because the callback checks for null first.
    val activity = context.findActivity()
    EditionCardContent(
        state = state,
        canScan = canScan,
        onEnterKey = LicenseInput::requestEntry,
        onScan = {
            if (activity != null) {
                // Scanned text goes to the same handler as other key input. A failed scan only
                // shows a long toast and does not change any state.
                QrScan.scan(
                    activity,
                    onText = LicenseInput::handle,
                    onFailure = {
                        val msg = context.getString(R.string.key_qr_failed)
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                    },
                )
            }
        },
        onRemove = { confirmRemove = true },
        modifier = modifier,
    )
    // The license is removed only after this confirmation. Dismissing or cancelling just resets
    // the flag.
    if (confirmRemove) {
        // Confirm closes the dialog before removal starts. removeLicense runs on the IO dispatcher
        // in this composable's scope, so it is cancelled if the section leaves composition.
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text(stringResource(R.string.edition_remove)) },
            text = { Text(stringResource(R.string.edition_remove_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    scope.launch { withContext(Dispatchers.IO) { Entitlement.removeLicense(context) } }
                }) { Text(stringResource(R.string.edition_remove)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) {
                    Text(stringResource(R.string.key_dialog_cancel))
                }
            },
        )
    }
}

// The card's presentation; the caller supplies the actions.
@Composable
fun EditionCardContent(
    state: EditionState,
    canScan: Boolean,
    onEnterKey: () -> Unit,
    onScan: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The key's details. The card reads validity, reason, id and dates from it, while
    // edition-level flags come from state.
    val info = state.license
    val foreground = Color.White
    // White buttons with dark text, so they stand out on the gradient background.
    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = foreground,
        contentColor = Color(0xFF4B5587),
    )
    // clip comes before background so the gradient follows the rounded corners. padding comes
    // after background so the inset stays inside the gradient.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(BrandGradient)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            editionTitle(state),
            color = foreground,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // Only the first matching branch shows: demo wins over legacy, and legacy wins over an
        // invalid store-paid key. When none match, no hint line appears.
        when {
            state.demo -> Text(
                stringResource(R.string.edition_demo_hint),
                color = foreground,
                style = MaterialTheme.typography.bodySmall,
            )
            state.isLegacyFree -> Text(
                stringResource(R.string.edition_legacy_hint),
                color = foreground,
                style = MaterialTheme.typography.bodySmall,
            )
            // A store-paid tier whose key is not valid.
            state.storePro && !info.valid ->
                Text(
                    stringResource(R.string.edition_store_pro),
                    color = foreground,
                    style = MaterialTheme.typography.bodySmall,
                )
        }
        // Details appear only for a key that has an id, so an empty license shows none.
        if (info.id.isNotEmpty()) LicenseDetails(info, foreground)
        if (state.managedLicense) {
            Text(
                stringResource(R.string.managed_by_company),
                color = foreground,
                fontWeight = FontWeight.Bold,
            )
        }
        // MISSING just means no key has been entered, so only reasons other than OK and MISSING
        // count as errors. They appear as a white chip with error-coloured text.
        if (info.reason != LicenseReason.OK && info.reason != LicenseReason.MISSING) {
            Text(
                stringResource(reasonText(info.reason)),
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(foreground)
                    .padding(8.dp),
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall,
            )
            reasonTodo(info.reason)?.let {
                Text(stringResource(it), color = foreground, style = MaterialTheme.typography.labelSmall)
            }
        }
        // The trial end is shown during the last seven days.
        state.trialEndsInDays?.takeIf { it in 0..7 }?.let {
            // The day count only decides visibility; the text itself shows the validUntil date.
            // The range includes day 0 (e.g. 0 or 7 shows the line, while 8, a negative count or
            // null hides it).
            Text(
                stringResource(
                    R.string.license_trial_ends,
                    LicenseNotices.formatDate(info.validUntil),
                ),
                color = foreground,
                fontWeight = FontWeight.Bold,
            )
        }
        // The ad-free line needs both conditions, so an ad-free state on the FREE edition says
        // nothing.
        if (state.isAdFree && state.paidEdition != Edition.FREE) {
            Text(stringResource(R.string.edition_adfree), color = foreground)
        }
        Text(
            stringResource(R.string.edition_one_key),
            color = foreground,
            style = MaterialTheme.typography.labelSmall,
        )
        // Store builds say where the key comes from; the web build does not.
        if (!isWebVariant && info.reason == LicenseReason.MISSING && !state.demo) {
            // Appears only when no key is entered and the app is not in demo mode.
            Text(
                stringResource(R.string.edition_store_hint),
                color = foreground,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Key entry is always offered, even when a valid key is already present.
        Button(onClick = onEnterKey, Modifier.fillMaxWidth(), colors = buttonColors) {
            Text(stringResource(R.string.edition_enter_key))
        }
        // Shown only where the QR scanner is available.
        if (canScan) {
            Button(onClick = onScan, Modifier.fillMaxWidth(), colors = buttonColors) {
                Text(stringResource(R.string.edition_scan_qr))
            }
        }
        // Removing is offered only with a key entered and not for managed licenses.
        if (info.reason != LicenseReason.MISSING && !state.managedLicense) {
            // onRemove only opens the confirmation; the caller does the actual removal.
            TextButton(onClick = onRemove) {
                Text(
                    stringResource(R.string.edition_remove),
                    color = foreground,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun editionTitle(state: EditionState): String {
    val info = state.license
    return when {
        state.demo -> stringResource(R.string.edition_name_demo)
        info.valid && info.isTrial ->
            stringResource(
                R.string.edition_name_trial,
                editionName(info.edition),
                LicenseNotices.formatDate(info.validUntil),
            )
        state.paidEdition != Edition.FREE -> editionName(state.paidEdition)
        state.legacy -> stringResource(R.string.edition_name_free_legacy)
        else -> stringResource(R.string.edition_name_free)
    }
}

// Customer, license id, update period and seats of a key.
@Composable
private fun LicenseDetails(info: LicenseInfo, color: Color) {
    // Shared by the card (white text) and the confirm dialog (onSurface colour), so the colour is
    // a parameter.
    val small = MaterialTheme.typography.bodySmall
    if (info.customer.isNotEmpty()) {
        Text(stringResource(R.string.edition_customer, info.customer), color = color, style = small)
    }
    // The id line is always shown. The card calls this only for a non-empty id, but the confirm
    // dialog does not check.
    Text(stringResource(R.string.edition_license_id, info.id), color = color, style = small)
    if (info.updatesUntil.isNotEmpty()) {
        Text(stringResource(R.string.edition_updates_until, LicenseNotices.formatDate(info.updatesUntil)), color = color, style = small)
    }
    // Seat counts apply only to BUSINESS keys.
    if (info.edition == Edition.BUSINESS) {
        // Keys without a seat limit say so instead of showing a number.
        val text = if (info.seats > 0) {
            // The first seats argument picks the plural form and the second fills the number. Any
            // value of 0 or below falls to the unlimited text.
            pluralStringResource(R.plurals.edition_seats, info.seats, info.seats)
        } else {
            stringResource(R.string.edition_seats_unlimited)
        }
        Text(text, color = color, style = small)
    }
}

@Composable
fun KeyEntryDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The text survives configuration changes, but reason uses plain remember and is lost on
    // rotation.
    var text by rememberSaveable { mutableStateOf("") }
    var reason by remember { mutableStateOf<LicenseReason?>(null) }
    // A cancelled picker gives a null uri and is ignored. The file is read on the IO dispatcher,
    // and a failed read (null) leaves the current text untouched. A successful read replaces the
    // text.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            val read = withContext(Dispatchers.IO) { readText(context, uri) }
            if (read != null) {
                text = read
                reason = null
            }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.key_dialog_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(R.string.key_dialog_hint),
                    style = MaterialTheme.typography.labelSmall,
                )
                // Typed input is cut to MAX_FILE_CHARS, and the field shows at most 8 lines at a
                // time.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(MAX_FILE_CHARS); reason = null },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    label = { Text(stringResource(R.string.key_dialog_title)) },
                    maxLines = 8,
                )
                reason?.let {
                    Text(
                        stringResource(reasonText(it)),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    reasonTodo(it)?.let { todo ->
                        Text(stringResource(todo), style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Uses the first clipboard item, converted to text. A missing clipboard service,
                // an empty clip or blank text gives a blank value, and the field is then left
                // unchanged.
                OutlinedButton(
                    onClick = {
                        val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip
                        val value = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
                            ?.coerceToText(context)?.toString().orEmpty()
                        if (value.isNotBlank()) {
                            text = value.take(MAX_FILE_CHARS)
                            reason = null
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.key_dialog_paste)) }
                // The picker offers only documents with the text/plain MIME type.
                OutlinedButton(
                    onClick = { picker.launch(arrayOf("text/plain")) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.key_dialog_open)) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        // The text is passed exactly as entered; nothing here trims it.
                        val result = withContext(Dispatchers.IO) {
                            Entitlement.applyLicense(context, text)
                        }
                        // On failure the dialog stays open and shows the reason.
                        if (result.valid) onDismiss() else reason = result.reason
                    }
                },
                enabled = text.isNotBlank(),
            ) { Text(stringResource(R.string.key_dialog_apply)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.key_dialog_cancel)) }
        },
    )
}

// Reads at most MAX_FILE_CHARS characters from the file; null if it cannot be read.
internal fun readText(context: Context, uri: Uri): String? = runCatching {
    // A null stream makes the whole result null, and any exception becomes null through
    // runCatching. The loop is needed because read can return fewer characters than asked. It
    // stops at end of stream (-1) or when the buffer is full. A 500-character file gives n = 500;
    // a 30000-character file stops at 20000. use closes the reader either way.
    context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { reader ->
        val buf = CharArray(MAX_FILE_CHARS)
        var n = 0
        while (n < buf.size) {
            val r = reader.read(buf, n, buf.size - n)
            if (r < 0) break
            n += r
        }
        String(buf, 0, n)
    }
}.getOrNull()

// Host for the manual-entry and confirmation dialogs. Renders nothing
// itself; place it once anywhere in the tree.
@Composable
fun LicenseDialogsHost() {
    // Collected as state, so the entry dialog appears and disappears as the flow changes.
    val entryRequested by LicenseInput.entryRequested.collectAsState()
    // Dismissing or cancelling calls closeEntry, which is expected to reset the flag that shows
    // this dialog.
    if (entryRequested) KeyEntryDialog(onDismiss = LicenseInput::closeEntry)
    // Always composed. It renders nothing until a pending key exists and its verification has
    // finished.
    LicenseConfirm()
}

@Composable
private fun LicenseConfirm() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pending by LicenseInput.pending.collectAsState()
    // Without a pending key, nothing is shown.
    val key = pending ?: return
    // The pending key is verified before the dialog offers to save it; a bad
    // key shows why instead.
    var result by remember(key) { mutableStateOf<LicenseInfo?>(null) }
    // Keyed on the key, so a new pending key resets result to null and runs verification again on
    // the IO dispatcher.
    LaunchedEffect(key) {
        result = withContext(Dispatchers.IO) { LicenseInput.verify(context, key) }
    }
    // Nothing appears until verification returns.
    val info = result ?: return
    // An invalid key gets only a cancel button, which clears the pending key, and never offers to
    // save.
    if (!info.valid) {
        AlertDialog(
            onDismissRequest = LicenseInput::clear,
            title = { Text(stringResource(R.string.key_confirm_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        stringResource(reasonText(info.reason)),
                        color = MaterialTheme.colorScheme.error,
                    )
                    reasonTodo(info.reason)?.let {
                        Text(stringResource(it), style = MaterialTheme.typography.labelSmall)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = LicenseInput::clear) {
                    Text(stringResource(R.string.key_dialog_cancel))
                }
            },
        )
        return
    }
    val name = editionName(info.edition)
    // Resolved during composition because stringResource cannot be called inside the click
    // coroutine.
    val saved = stringResource(R.string.key_saved, name)
    // A non-null value changes the title to the companion text, which includes the edition name
    // and this value.
    val fromPc by LicenseInput.fromPc.collectAsState()
    AlertDialog(
        onDismissRequest = LicenseInput::clear,
        title = {
            Text(
                fromPc?.let {
                    stringResource(R.string.companion_license_confirm, name, it)
                }
                    ?: stringResource(R.string.key_confirm_title),
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(R.string.key_confirm_edition, name),
                    fontWeight = FontWeight.Bold,
                )
                LicenseDetails(info, MaterialTheme.colorScheme.onSurface)
                // Trial keys also show the date they stop being valid.
                if (info.isTrial) {
                    Text(
                        stringResource(
                            R.string.key_confirm_trial,
                            LicenseNotices.formatDate(info.validUntil),
                        ),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // The toast and clear run in order after applyAsync inside the coroutine, and
                    // the result of applyAsync is not checked. If this composable leaves
                    // composition first, the coroutine is cancelled with it.
                    LicenseInput.applyAsync(context, key)
                    Toast.makeText(context, saved, Toast.LENGTH_LONG).show()
                    LicenseInput.clear()
                }
            }) { Text(stringResource(R.string.key_confirm_apply)) }
        },
        dismissButton = {
            TextButton(onClick = LicenseInput::clear) {
                Text(stringResource(R.string.key_dialog_cancel))
            }
        },
    )
}

// Trial end hint, shown during the last seven days of a trial (not in the demo).
@Composable
fun TrialHintLine(onOpen: () -> Unit, modifier: Modifier = Modifier) {
    val state by editionState()
    // A null day count means no hint is shown.
    val days = state.trialEndsInDays ?: return
    // Hidden outside 0..7 and in demo mode. For example, 8 days left shows nothing, and 0 days
    // left still shows the hint.
    if (days !in 0..7 || state.demo) return
    // Tapping the card calls onOpen; the text shows the trial end date, not the day count.
    FaxCard(modifier = modifier.fillMaxWidth(), onClick = onOpen) {
        Text(
            stringResource(
                R.string.license_trial_ends,
                LicenseNotices.formatDate(state.license.validUntil),
            ),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
