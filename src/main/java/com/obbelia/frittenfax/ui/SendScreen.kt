/*
 * Builds the fax send form around a SendDraft, which keeps documents, recipient text, subject,
 * message, notice and busy flag across this screen and the recipient picker. Documents enter the
 * draft from the file picker, the document scanner or a template, with the I/O on Dispatchers.IO
 * and failures turned into the draft's notice. Submitting checks numbers and documents, resolves
 * sender and cover profile, builds one dial string per distinct recipient and hands everything to
 * queueSubmittedJobs. Scans not yet saved are tracked in draft.unsaved, and leaving with any of
 * them raises a dialog to save, skip or cancel.
 */
package com.obbelia.frittenfax.ui

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.CoverProfiles
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.data.RecipientStore
import com.obbelia.frittenfax.data.SenderProfiles
import com.obbelia.frittenfax.data.withSender
import com.obbelia.frittenfax.fax.FaxNumbers
import com.obbelia.frittenfax.send.DraftDocument
import com.obbelia.frittenfax.send.SendDraft
import com.obbelia.frittenfax.send.addScanDocument
import com.obbelia.frittenfax.send.addTemplateDocument
import com.obbelia.frittenfax.send.importUris
import com.obbelia.frittenfax.send.queueSubmittedJobs
import com.obbelia.frittenfax.send.removeDraftFile
import com.obbelia.frittenfax.ui.theme.FaxIcons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fax senden: Dokumente (Scan, Datei, Vorlage), Empfänger (getippt, aus dem Empfängerbuch oder den
 * Kontakten), Absenderprofil, Betreff und Nachricht fürs Deckblatt; "Jetzt senden" legt je
 * Empfänger einen Auftrag in den Postausgang, "Später senden" einen, der zur gewählten Zeit startet.
 * Das Stift-Symbol eines Dokuments öffnet es über [onEdit] im Seiten-Editor.
 */
@Composable
fun SendScreen(
    draft: SendDraft,
    onClose: () -> Unit,
    faxTo: Pair<String, String>? = null,
    onFaxToTaken: () -> Unit = {},
    onEdit: (DraftDocument) -> Unit = {},
) {
    val context = LocalContext.current
    // app, the application context, is used for settings, imports, stores and toasts; context is
    // kept for string lookups, the date picker and starting activities.
    val app = context.applicationContext
    val scope = rememberCoroutineScope()
    // The settings flow is created once; until it emits, default FaxSettingsData is used, so a
    // submit before then sees default country code and dial prefix.
    val settings by remember { FaxSettings(app).settings }.collectAsState(initial = FaxSettingsData())
    // picking swaps the whole screen for the recipient picker; templates, qualityDoc and
    // templateDoc open their dialogs, and leaving shows the unsaved-scan dialog.
    var picking by remember { mutableStateOf(false) }
    var templates by remember { mutableStateOf(false) }
    var qualityDoc by remember { mutableStateOf<DraftDocument?>(null) }
    var templateDoc by remember { mutableStateOf<DraftDocument?>(null) }
    var leaving by remember { mutableStateOf(false) }

    // A FAX_TO request (shortcut, fax viewer) puts its number into the draft once.
    LaunchedEffect(faxTo) {
        // A null faxTo ends the effect; being keyed on faxTo, the number is added again only when
        // a new pair arrives, and onFaxToTaken lets the caller reset the request.
        val (number, name) = faxTo ?: return@LaunchedEffect
        draft.addRecipient(number, name)
        onFaxToTaken()
    }

    // Cancelling the picker gives an empty list, which changes nothing.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            try {
                // The import runs off the main thread and its documents are added together
                // afterwards; if importUris throws, none are added.
                draft.docs.addAll(withContext(Dispatchers.IO) { draft.importUris(app, uris) })
            } catch (e: Exception) {
                draft.notice = describeError(app, e)
            }
        }
    }

    // A scan comes into the draft as a document of its own, unsaved until it is saved as a file.
    val scanner = rememberDocumentScanner(
        onResult = { scan ->
            scope.launch {
                try {
                    // The new document goes into both docs and unsaved, so it counts for the leave
                    // dialog until it is taken out of unsaved.
                    val doc = withContext(Dispatchers.IO) { draft.addScanDocument(app, scan.uri, scan.name, scan.fromCamera) }
                    draft.docs.add(doc)
                    draft.unsaved.add(doc)
                } catch (e: Exception) {
                    draft.notice = describeError(app, e)
                }
            }
        },
        onNotice = { draft.notice = it },
    )

    // While picking, the recipient screen replaces this one and nothing below is composed, so this
    // screen's dialogs and back handler are absent meanwhile.
    if (picking) {
        RecipientScreen(draft = draft, onClose = { picking = false })
        return
    }

    // Scanned pages that exist only in the draft are asked about before the screen is left.
    val close = { if (draft.unsaved.isEmpty()) onClose() else leaving = true }
    // Back is intercepted only while unsaved scans exist; otherwise it is left to handlers outside
    // this screen.
    BackHandler(enabled = draft.unsaved.isNotEmpty()) { leaving = true }

    // start defaults to now for the immediate send; the later path passes the picked time with
    // scheduled set.
    fun submit(start: Long = System.currentTimeMillis(), scheduled: Boolean = false) {
        val s = settings
        // typed keeps the raw entries split at comma, semicolon or newline, e.g. "123; 456," gives
        // "123" and "456" with the empty tail dropped.
        val typed = draft.number.split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        // An empty entry list or a null from parseRecipients both give the number error, which is
        // checked before the missing-document error.
        val numbers = FaxNumbers.parseRecipients(draft.number, s.countryCode, s.dialPrefix)
        draft.notice = when {
            typed.isEmpty() || numbers == null -> context.getString(R.string.send_err_number)
            draft.docs.isEmpty() -> context.getString(R.string.send_err_no_document)
            else -> null
        }
        // On any error the notice is shown and nothing is queued; a valid submit has set the
        // notice back to null.
        if (draft.notice != null) return
        // busy disables both send buttons; it is set before the coroutine starts, so a second tap
        // cannot start a second submit.
        draft.busy = true
        // The documents are copied, so later edits of the draft do not change the list being
        // queued.
        val docs = draft.docs.toList()
        scope.launch {
            val sender = withContext(Dispatchers.IO) { SenderProfiles.get(app, draft.senderProfile) }
            // A found sender profile overrides ident, header and calling number through
            // withSender; without one the settings are used as they are.
            val effective = sender?.let { s.withSender(it.ident, it.header, it.callingNumber) } ?: s
            // The sender profile's cover profile replaces the sender block and footer of the settings.
            val coverProfile = sender?.coverProfile?.takeIf { it.isNotBlank() }
                ?.let { id -> withContext(Dispatchers.IO) { CoverProfiles.list(app).firstOrNull { it.id == id } } }
            // Only company and footer come from the cover profile; a blank or unknown cover
            // profile id leaves effective unchanged.
            val coverSettings = coverProfile?.let { effective.copy(coverCompany = it.company, coverFooter = it.footer) } ?: effective
            // The cover is built once and given to every dial through dials.map; it is null when
            // the draft has the cover turned off.
            val cover = if (draft.useCover) draft.previewCover(app, coverSettings) else null
            // One dial per recipient, each once.
            val dials = typed.distinctBy { FaxNumbers.normalize(it, s.countryCode, s.dialPrefix) }
                .map { s.dialPrefix + it.filter { c -> c.isDigit() || c == '+' } }
            // Entries that normalize alike give one dial, keeping the first spelling; each dial is
            // the dial prefix plus only the digits and plus signs, e.g. prefix "0" and "12-34"
            // give "01234". onQueued shows the number of queued jobs.
            queueSubmittedJobs(
                app, draft,
                onQueued = { n -> Toast.makeText(app, app.resources.getQuantityString(R.plurals.send_queued, n, n), Toast.LENGTH_LONG).show() },
                dials = dials, prefix = s.dialPrefix, store = RecipientStore(app), covers = dials.map { cover },
                pc = draft.viaPc, docs = docs, faxQuality = draft.quality, subjectText = draft.subject,
                start = start, scheduled = scheduled,
                pcProfileLabel = draft.pcProfileName, pcProfileId = draft.pcProfile, pcCover = draft.useCover,
                pcText = draft.message, settings = effective, sender = sender,
            )
        }
    }

    Column(Modifier.fillMaxSize()) {
        ScreenTopBar(stringResource(R.string.home_send), close)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Iterates the draft's own list; onRemove takes the document out of docs and unsaved,
            // then deletes its draft file on the IO dispatcher.
            for (doc in draft.docs) {
                DocumentRow(
                    draft = draft,
                    doc = doc,
                    quality = qualityValue(draft.quality),
                    onQuality = { qualityDoc = doc },
                    onEdit = { onEdit(doc) },
                    onSaveTemplate = { templateDoc = doc },
                    onRemove = {
                        draft.docs.remove(doc)
                        draft.unsaved.remove(doc)
                        scope.launch(Dispatchers.IO) { doc.removeDraftFile() }
                    },
                )
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The click handler is remembered per scanner, so the same object is reused across
                // recompositions.
                OutlinedButton(onClick = remember(scanner) { StartScanFromButton(scanner) }) {
                    FaxIcon(FaxIcons.scan, null)
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.send_scan))
                }
                // The file picker offers only PDF files and images.
                OutlinedButton(onClick = { pickFiles.launch(arrayOf("application/pdf", "image/*")) }) {
                    FaxIcon(FaxIcons.file, null)
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.send_pick))
                }
                OutlinedButton(onClick = { templates = true }) {
                    FaxIcon(FaxIcons.attach, null)
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.tpl_button))
                }
            }
            OutlinedTextField(
                value = draft.number,
                onValueChange = { draft.number = it },
                label = { Text(stringResource(R.string.send_recipient)) },
                leadingIcon = { FaxIcon(FaxIcons.phone, null) },
                modifier = Modifier.fillMaxWidth(),
            )
            TextButton(onClick = { picking = true }) {
                FaxIcon(FaxIcons.people, null)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.send_contact))
            }
            SenderProfilePicker(draft)
            SendRoutePicker(draft)
            OutlinedTextField(
                value = draft.subject,
                onValueChange = { draft.subject = it },
                label = { Text(stringResource(R.string.send_subject)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = draft.message,
                onValueChange = { draft.message = it },
                label = { Text(stringResource(R.string.send_message)) },
                minLines = 3,
                modifier = Modifier.fillMaxWidth(),
            )
            // Errors from validation, import and the scanner all show here through draft.notice.
            draft.notice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = { submit() }, enabled = !draft.busy, modifier = Modifier.fillMaxWidth()) {
                FaxIcon(FaxIcons.send, null)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.send_when_now))
            }
            // First asks for a date and time, starting from now; the picked time goes to submit as
            // start, together with scheduled.
            OutlinedButton(
                onClick = { pickDateTime(context, System.currentTimeMillis()) { submit(it, scheduled = true) } },
                enabled = !draft.busy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                FaxIcon(FaxIcons.clock, null)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.send_when_later))
            }
        }
    }

    // Save hands a snapshot of the unsaved documents, the texts, onClose and the draft to
    // SaveDocsAction and runs it with the coroutine scope; Skip closes without saving and Cancel
    // stays on the screen.
    if (leaving) {
        val savedText = stringResource(R.string.save_as_done)
        val saveFailed = stringResource(R.string.save_as_failed)
        AlertDialog(
            onDismissRequest = { leaving = false },
            title = { Text(stringResource(R.string.scan_leave_title)) },
            text = { Text(stringResource(R.string.scan_leave_text)) },
            confirmButton = {
                TextButton(onClick = {
                    leaving = false
                    val save = SaveDocsAction(draft.unsaved.toList(), savedText, saveFailed, context, onClose, draft)
                    scope.launch { save(this) }
                }) { Text(stringResource(R.string.scan_leave_save)) }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = { leaving = false }) { Text(stringResource(R.string.cancel)) }
                    TextButton(onClick = { leaving = false; onClose() }) { Text(stringResource(R.string.scan_leave_skip)) }
                }
            },
        )
    }

    if (templates) {
        TemplatePickerDialog(
            onPick = { t ->
                templates = false
                scope.launch {
                    // A template that yields null adds no document.
                    withContext(Dispatchers.IO) { draft.addTemplateDocument(app, t) }?.let { draft.docs.add(it) }
                }
            },
            onDismiss = { templates = false },
        )
    }
    templateDoc?.let { SaveTemplateDialog(it, onDismiss = { templateDoc = null }) }
    // The chosen quality is stored on the draft, not on the document, so it applies to every
    // document; each row's quality label is also taken from draft.quality.
    qualityDoc?.let { doc ->
        QualityDialog(
            doc = doc,
            initial = draft.quality,
            onDone = { draft.quality = it; qualityDoc = null },
            onDismiss = { qualityDoc = null },
        )
    }
}

/**
 * One document line: icon by type, name, page count with the draft-wide quality (a tap on it opens
 * the quality dialog), edit button, overflow menu and remove button.
 */
@Composable
private fun DocumentRow(
    draft: SendDraft,
    doc: DraftDocument,
    quality: String,
    onQuality: () -> Unit,
    onEdit: () -> Unit,
    onSaveTemplate: () -> Unit,
    onRemove: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val saveAs = rememberSaveAs()
    var menu by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        FaxIcon(if (doc.isPdf) FaxIcons.pdf else FaxIcons.file, null)
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(doc.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                pluralStringResource(R.plurals.doc_pages, doc.pages, doc.pages) + " · " + quality,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.clickable(onClick = onQuality),
            )
        }
        IconButton(onClick = onEdit) { FaxIcon(FaxIcons.edit, null, Modifier.size(20.dp), MaterialTheme.colorScheme.primary) }
        Box {
            TextButton(onClick = { menu = true }) { Text("⋮") }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text(stringResource(R.string.draft_save_downloads)) }, onClick = {
                    menu = false
                    scope.launch {
                        // saveToDownloads runs on IO and returns the saved name or null; only with
                        // a name is the document marked saved through draft.markSaved and the name
                        // shown in a toast.
                        val name = withContext(Dispatchers.IO) { saveToDownloads(context, doc) }
                        if (name != null) {
                            draft.markSaved(doc)
                            Toast.makeText(context, context.getString(R.string.save_as_done, name), Toast.LENGTH_LONG).show()
                        }
                    }
                })
                DropdownMenuItem(text = { Text(stringResource(R.string.save_as)) }, onClick = { menu = false; saveAs(doc) })
                // When prepareShare returns null, no activity is started.
                DropdownMenuItem(text = { Text(stringResource(R.string.share)) }, onClick = {
                    menu = false
                    prepareShare(context, doc)?.let { context.startActivity(it) }
                })
                DropdownMenuItem(text = { Text(stringResource(R.string.tpl_save)) }, onClick = { menu = false; onSaveTemplate() })
                // The PC menu item gets a callback that closes the menu.
                SendToPcMenuItem(draft, doc) { menu = false }
            }
        }
        // Removal goes straight to onRemove, with no confirmation.
        IconButton(onClick = onRemove) { FaxIcon(FaxIcons.close, null) }
    }
}
