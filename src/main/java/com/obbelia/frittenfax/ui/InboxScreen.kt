/*
 * Inbox screen. It merges the controller's fax list, seen set, sender names, texts and idents with
 * locally stored follow-ups into InboxEntry values, filters and searches them, puts a day header
 * before each new day and shows the result in a pull-to-refresh lazy list. Card actions all go
 * through one InboxActions instance. Its handlers fetch the local file copy on the IO dispatcher
 * before sharing, mailing or replying, and they bump a counter that reloads follow-ups after each
 * change. The follow-up dialog and the replace-draft question are drawn over the list while their
 * nullable state is set. InboxCard draws one fax with thumbnail, metadata, search snippet and
 * actions, and saveContact hands a number to the contacts app.
 */
package com.obbelia.frittenfax.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.RefreshFaxListCallback
import com.obbelia.frittenfax.companion.PcFaxes
import com.obbelia.frittenfax.data.BoxStatus
import com.obbelia.frittenfax.data.DayGroup
import com.obbelia.frittenfax.data.FaxText
import com.obbelia.frittenfax.data.FaxThumb
import com.obbelia.frittenfax.data.FaxThumbs
import com.obbelia.frittenfax.data.FollowUp
import com.obbelia.frittenfax.data.FollowUps
import com.obbelia.frittenfax.data.InboxEntry
import com.obbelia.frittenfax.data.InboxFilter
import com.obbelia.frittenfax.data.InboxLogic
import com.obbelia.frittenfax.fax.AccountMode
import com.obbelia.frittenfax.fax.FaxNumbers
import com.obbelia.frittenfax.fritzbox.FaxFile
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.license.Feature
import com.obbelia.frittenfax.localFileOrNull
import com.obbelia.frittenfax.mail.ForwardState
import com.obbelia.frittenfax.mail.MailPrefs
import com.obbelia.frittenfax.ui.theme.FaxIcons
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Was eine Fax-Karte der Inbox auslöst; [InboxScreen] setzt die Ziele. */
@Stable
class InboxActions(
    val onOpen: (InboxEntry) -> Unit,
    val onShare: (InboxEntry) -> Unit,
    val onForward: (InboxEntry) -> Unit,
    val onReply: (InboxEntry) -> Unit,
    val onMail: (InboxEntry) -> Unit,
    val onSaveContact: (InboxEntry) -> Unit,
    val onFollowUp: (InboxEntry) -> Unit,
    val onFollowUpDone: (InboxEntry) -> Unit,
)

/** Was die Karten außer dem Fax lesen: ob die Suche den Fax-Text einschließt, die Weiterleitungen per Mail. */
class InboxUiState(
    val textSearch: Boolean,
    val forwardLog: Map<String, ForwardState>,
)

/** Eine Zeile der Inbox-Liste: eine Tagesüberschrift oder ein Fax. */
sealed class InboxRow {
    /**
     * The key becomes the LazyColumn item key, so it must be unique across all rows in the list.
     */
    abstract val key: String

    data class Header(val group: DayGroup) : InboxRow() {
        /**
         * The "h:" prefix separates header keys from item keys, which are bare fax file names. The
         * key relies on the group's string form to tell different days and months apart.
         */
        override val key: String get() = "h:$group"
    }

    data class Item(val entry: InboxEntry) : InboxRow() {
        /**
         * Fax file names therefore must be unique within the list, because each item's name is its
         * key.
         */
        override val key: String get() = entry.fax.name
    }
}

/**
 * Empfangene Faxe (FRITZ!Box und PC), neueste zuerst nach Tagen gruppiert, mit Filtern, Suche,
 * Wiedervorlagen und den Aktionen je Fax. Ziehen lädt die Liste neu; [onOpen] zeigt ein Fax.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun InboxScreen(
    creds: FritzCredentials,
    controller: FaxListController,
    onOpen: (FaxFile) -> Unit,
    modifier: Modifier = Modifier,
    onForward: (File) -> Unit = {},
    onReply: (File, String?, String) -> Unit = { _, _, _ -> },
    onMail: (List<MailDocument>, String, Long) -> Unit = { _, _, _ -> },
    draftHasContent: () -> Boolean = { false },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the filter, query and search mode across configuration changes. query
    // is kept as a MutableState object, not as a delegate, so that the object itself can be passed
    // to InboxItemContent, which reads the current text.
    var filter by rememberSaveable { mutableStateOf(InboxFilter.ALL) }
    val query = rememberSaveable { mutableStateOf("") }
    var searching by rememberSaveable { mutableStateOf(false) }
    // Wiedervorlagen und Weiterleitungen; [changes] lädt sie nach einer Änderung neu.
    var changes by remember { mutableIntStateOf(0) }
    // The map is keyed by fax file name and starts empty. It is reloaded on IO whenever changes is
    // incremented after a follow-up is set or marked done.
    val followUps by produceState(emptyMap<String, FollowUp>(), changes) {
        value = withContext(Dispatchers.IO) { FollowUps.load(context) }
    }
    // This has no key, so the forward log is read once each time the screen enters composition.
    // Forwards made while the screen is shown appear only after it is left and opened again.
    val forwardLog by produceState(emptyMap<String, ForwardState>()) { value = MailPrefs(context).forwardLog() }
    // A non-null followUpFor shows the follow-up dialog and a non-null replyTo shows the
    // replace-draft question. Setting either back to null closes its dialog.
    var followUpFor by remember { mutableStateOf<InboxEntry?>(null) }
    var replyTo by remember { mutableStateOf<InboxEntry?>(null) }
    val edition by editionState()

    // Keyed on controller, this runs when the screen appears and again only if a different
    // controller is passed in. refresh is called first, then checkBoxSilently.
    LaunchedEffect(controller) {
        controller.refresh()
        controller.checkBoxSilently()
    }

    // Die lokale Kopie holen (aus dem Cache oder von der Box) und an [then] geben.
    fun withFile(entry: InboxEntry, then: (File) -> Unit) {
        // The coroutine runs in the composition's scope, so it is cancelled when the screen
        // leaves. localFileOrNull runs on IO. A null result shows a long inbox_load_failed toast;
        // otherwise then runs back on the composition's dispatcher.
        scope.launch {
            val file = withContext(Dispatchers.IO) { localFileOrNull(controller, entry.fax) }
            if (file != null) then(file) else Toast.makeText(context, R.string.inbox_load_failed, Toast.LENGTH_LONG).show()
        }
    }

    // The reply receives the local file, the sender number (which may be null) and the sender
    // name.
    fun reply(entry: InboxEntry) = withFile(entry) { onReply(it, entry.number, entry.name) }

    // Remembered per controller, so recompositions keep the same InboxActions instance and the
    // cards receive an unchanged object.
    val actions = remember(controller) {
        InboxActions(
            onOpen = { entry ->
                controller.markSeen(entry.fax.name)
                onOpen(entry.fax)
            },
            onShare = { entry -> withFile(entry) { sharePdf(context, it) } },
            onForward = { entry ->
                scope.launch {
                    try {
                        // Unlike withFile, forwarding goes through fileForFax and catches any
                        // exception from it. describeError turns the exception into text, which is
                        // shown as a long toast, so a failed download never reaches onForward.
                        onForward(withContext(Dispatchers.IO) { fileForFax(controller, entry.fax) })
                    } catch (e: Exception) {
                        Toast.makeText(context, describeError(context, e), Toast.LENGTH_LONG).show()
                    }
                }
            },
            onReply = { entry -> if (draftHasContent()) replyTo = entry else reply(entry) },
            onMail = { entry ->
                withFile(entry) {
                    // Mail gets one attachment named with mail_file_received_fax and the entry
                    // title. The title and the receive time are passed as two further arguments.
                    onMail(
                        listOf(MailDocument(it, context.getString(R.string.mail_file_received_fax, entry.title()))),
                        entry.title(),
                        entry.fax.modified,
                    )
                }
            },
            onSaveContact = { entry -> entry.number?.let { saveContact(context, it) } },
            onFollowUp = { entry -> followUpFor = entry },
            onFollowUpDone = { entry ->
                scope.launch {
                    // The done marker is written on IO first, and changes is incremented only
                    // afterwards. The reload therefore starts after the write has finished.
                    withContext(Dispatchers.IO) { FollowUps.done(context, entry.fax.name) }
                    changes++
                }
            },
        )
    }

    // Text search is on only when the edition allows EMPFANG_EXTRAS. The flag tells
    // InboxLogic.apply whether to search fax text, and it also reaches the cards through
    // InboxUiState.
    val textSearch = edition.allows(Feature.EMPFANG_EXTRAS)
    // All entries are rebuilt on every recomposition from the controller's current data. Each copy
    // gets followUp set to the reminder time, or 0 when the fax has none, and fromPc set from the
    // file name. A followUp of 0 means "none" everywhere here: both the filter count and the card
    // check test followUp > 0.
    val all = InboxLogic.entries(
        controller.faxes.orEmpty(), controller.seen, controller.senderNames,
        controller.faxTexts, controller.senderIdents,
    ).map { it.copy(followUp = followUps[it.fax.name]?.remindAt ?: 0L, fromPc = PcFaxes.isPcName(it.fax.name)) }
    // now is read once and used for both filtering and day grouping, so both agree on where today
    // and yesterday begin.
    val now = System.currentTimeMillis()
    val entries = InboxLogic.apply(all, filter, query.value, now, textSearch = textSearch)
    // Vor jedes Fax eines neuen Tages dessen Überschrift; die Liste ist neueste zuerst.
    val rows: List<Any?> = buildList {
        // For example, faxes from today 10:00, today 08:00 and yesterday give Header(Today), Item,
        // Item, Header(Yesterday), Item. The list is typed as Any? because the key, content-type
        // and content wrappers take it that way; the key lambda casts each row back to InboxRow.
        var lastGroup: DayGroup? = null
        for (entry in entries) {
            val group = InboxLogic.dayGroup(entry.fax.modified, now)
            if (group != lastGroup) {
                add(InboxRow.Header(group))
                lastGroup = group
            }
            add(InboxRow.Item(entry))
        }
    }
    val uiState = InboxUiState(textSearch, forwardLog)

    Column(modifier = modifier.fillMaxSize()) {
        CenteredContent {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // While searching, the text field replaces both the title and the CAPI test
                    // button in the same row.
                    if (searching) {
                        TextField(
                            value = query.value,
                            onValueChange = { query.value = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text(stringResource(R.string.search_hint)) },
                            singleLine = true,
                        )
                    } else {
                        Text(
                            stringResource(R.string.home_inbox),
                            modifier = Modifier.weight(1f).semantics { heading() },
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        TextButton(
                            onClick = TestCapiAction(controller),
                            contentPadding = PaddingValues(horizontal = 8.dp),
                        ) {
                            Text(stringResource(R.string.capi_test_title))
                        }
                    }
                    val searchLabel = stringResource(if (searching) R.string.search_close else R.string.search_open)
                    // Closing the search also clears the query, so the list is no longer narrowed
                    // by text. searchLabel gives the icon button an accessible name for the action
                    // it will perform now.
                    IconButton(
                        onClick = {
                            searching = !searching
                            if (!searching) query.value = ""
                        },
                        modifier = Modifier.semantics { contentDescription = searchLabel },
                    ) {
                        FaxIcon(
                            icon = if (searching) FaxIcons.close else FaxIcons.search,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    FaxFilterChip(
                        selected = filter == InboxFilter.ALL,
                        onClick = { filter = InboxFilter.ALL },
                        label = { Text(stringResource(R.string.filter_all)) },
                    )
                    FaxFilterChip(
                        selected = filter == InboxFilter.WEEK,
                        onClick = { filter = InboxFilter.WEEK },
                        label = { Text(stringResource(R.string.filter_week)) },
                    )
                    // The counts in the NEW and FOLLOWUP labels are taken from all entries, not
                    // from the filtered ones. They show totals whatever filter or query is active.
                    FaxFilterChip(
                        selected = filter == InboxFilter.NEW,
                        onClick = { filter = InboxFilter.NEW },
                        label = { Text(stringResource(R.string.inbox_filter_new, all.count { it.isNew })) },
                    )
                    FaxFilterChip(
                        selected = filter == InboxFilter.FOLLOWUP,
                        onClick = { filter = InboxFilter.FOLLOWUP },
                        label = { Text(stringResource(R.string.inbox_filter_followup, all.count { it.followUp > 0L })) },
                    )
                    // Vom PC nur, wenn PC-Faxe in der Liste sind.
                    if (all.any { it.fromPc }) {
                        FaxFilterChip(
                            selected = filter == InboxFilter.PC,
                            onClick = { filter = InboxFilter.PC },
                            label = { Text(stringResource(R.string.inbox_filter_pc)) },
                        )
                    }
                }
                // Paired, but without the companion feature: the PC's faxes show as a locked line.
                CompanionInboxLocked(Modifier.padding(horizontal = 16.dp))
                // boxStatus is copied into a local val so that the smart cast to
                // BoxStatus.Unreachable holds when status.reason is read.
                val status = controller.boxStatus
                if (status is BoxStatus.Unreachable) {
                    Text(
                        stringResource(R.string.error_prefix, status.reason),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The refresh spinner follows controller.refreshing, and a pull runs
                // RefreshFaxListCallback for this controller.
                PullToRefreshBox(
                    isRefreshing = controller.refreshing,
                    onRefresh = RefreshFaxListCallback(controller),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // A load error is the first list item, so it scrolls with the list and
                        // pull-to-refresh stays available beneath it.
                        controller.error?.let { error ->
                            item {
                                Text(
                                    stringResource(R.string.error_prefix, error),
                                    modifier = Modifier.padding(8.dp),
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                        // Erst nach dem ersten Laden (faxes != null) kann die Liste leer sein.
                        if (controller.faxes != null && entries.isEmpty()) {
                            item {
                                // When all is empty, nothing was received at all, and EmptyState
                                // shows a text that emptyTextRes chooses from SIP-only mode and
                                // whether reception is allowed. Otherwise faxes exist but the
                                // filter or query hides them, and a single "none for this filter"
                                // line is shown instead.
                                if (all.isEmpty()) {
                                    EmptyState(
                                        title = stringResource(R.string.inbox_empty_title),
                                        text = stringResource(InboxLogic.emptyTextRes(AccountMode.isSipOnly(creds), edition.allows(Feature.EMPFANG))),
                                        icon = FaxIcons.router,
                                    )
                                } else {
                                    Text(
                                        stringResource(R.string.sent_none_filter),
                                        modifier = Modifier.padding(8.dp),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                        // Items are added by count over rows, with key, content type and content
                        // supplied by wrapper objects that each hold rows.
                        // InboxItemsDefaultContentType returns null for every item, so all rows
                        // share one content type.
                        items(
                            rows.size,
                            key = InboxItemKey({ (it as InboxRow).key }, rows),
                            contentType = InboxItemContentType(InboxItemsDefaultContentType, rows),
                            itemContent = InboxItemContent(rows, actions, uiState, query),
                        )
                    }
                }
            }
        }
    }

    // The dialog is shown while followUpFor is set. onSave clears it first so the dialog closes at
    // once, then stores the follow-up on IO and bumps changes. onDone reuses the card's done
    // action, which reloads the follow-ups the same way.
    followUpFor?.let { entry ->
        val name = entry.fax.name
        FollowUpDialog(
            entry = entry,
            existing = followUps[name],
            onSave = { at, note, title ->
                followUpFor = null
                scope.launch {
                    // The follow-up is stored under the fax file name captured above, which is the
                    // same key followUps is looked up by.
                    withContext(Dispatchers.IO) { FollowUps.set(context, FollowUp(name, at, note, title)) }
                    changes++
                }
            },
            onDone = {
                followUpFor = null
                actions.onFollowUpDone(entry)
            },
            onDismiss = { followUpFor = null },
        )
    }

    // Antworten ersetzt den Sendeentwurf: erst fragen, wenn er schon etwas enthält.
    replyTo?.let { entry ->
        AlertDialog(
            onDismissRequest = { replyTo = null },
            title = { Text(stringResource(R.string.reply_replace_title)) },
            text = { Text(stringResource(R.string.reply_replace_text)) },
            confirmButton = {
                TextButton(onClick = {
                    replyTo = null
                    reply(entry)
                }) { Text(stringResource(R.string.reply_replace_ok)) }
            },
            dismissButton = {
                TextButton(onClick = { replyTo = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }

    CapiStatusDialog(controller)
}

/** Die Karte eines Faxes: Vorschau, Absender, Zeit, Fundstelle der Suche, Wiedervorlage und Aktionen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun InboxCard(
    entry: InboxEntry,
    actions: InboxActions,
    query: String,
    forward: ForwardState?,
) {
    // The thumbnail is reloaded when the fax changes or FaxThumbs.changes emits. Until it loads,
    // thumb is null and the PDF icon is shown in its place.
    val context = LocalContext.current
    val thumbsVersion by FaxThumbs.changes.collectAsState()
    val thumb by produceState<FaxThumb?>(null, entry.fax, thumbsVersion) {
        value = withContext(Dispatchers.IO) { loadThumb(context, entry.fax) }
    }
    var menu by remember { mutableStateOf(false) }
    // A compact text button with 8 dp side padding, used for the three actions shown directly on
    // the card.
    val action: @Composable (Int, () -> Unit) -> Unit = { label, onClick ->
        TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 8.dp)) {
            Text(stringResource(label), fontWeight = FontWeight.SemiBold)
        }
    }
    // Tapping anywhere on the card goes through actions.onOpen, which marks the fax as seen before
    // opening it.
    FaxCard(modifier = Modifier.fillMaxWidth(), onClick = { actions.onOpen(entry) }) {
        Row(modifier = Modifier.padding(12.dp)) {
            Box(
                modifier = Modifier
                    .size(width = 48.dp, height = 64.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                val image = thumb
                if (image != null) {
                    // ContentScale.Crop fills the 48 by 64 dp box completely and cuts off whatever
                    // part of the page does not fit its proportions.
                    Image(
                        bitmap = image.bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    FaxIcon(
                        icon = FaxIcons.pdf,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        entry.title(),
                        modifier = Modifier.weight(1f),
                        fontWeight = if (entry.isNew) FontWeight.Bold else FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The PC chip is drawn before the new chip, so a new fax from the PC shows
                    // both, in that order, right of the title.
                    if (entry.fromPc) {
                        Spacer(Modifier.width(8.dp))
                        StatusChip(text = stringResource(R.string.inbox_filter_pc), kind = ChipKind.INFO)
                    }
                    if (entry.isNew) {
                        Spacer(Modifier.width(8.dp))
                        StatusChip(text = stringResource(R.string.inbox_new), kind = ChipKind.SUCCESS)
                    }
                }
                // Die Nummer unter dem Namen, wenn ein Name bekannt ist.
                val number = entry.number?.let { FaxNumbers.display(it) }
                // listOfNotNull drops the parts that are missing. With a name, a number, a date
                // and a loaded three-page thumbnail, the line reads "number · date · 3 pages".
                // With no name and no ident the number is left out, and before the thumbnail loads
                // the page count is left out.
                val meta = listOfNotNull(
                    number?.takeIf { entry.name.isNotBlank() || entry.ident.isNotBlank() },
                    formatFaxDate(context, entry.fax.modified),
                    thumb?.let { context.resources.getQuantityString(R.plurals.inbox_pages, it.pages, it.pages) },
                ).joinToString(" · ")
                Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // The snippet line appears only when FaxText.snippet returns a non-null text for
                // this entry and the current query.
                FaxText.snippet(entry.text, query)?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // forward is the entry from the forward log for this fax; when present, the card
                // shows when it was forwarded.
                if (forward != null) {
                    Text(
                        stringResource(R.string.inbox_forwarded, formatFaxDate(context, forward.time)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Only a set reminder (followUp > 0) shows its date and a done button, which calls
                // the same handler as the dialog's done action.
                if (entry.followUp > 0L) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(R.string.fu_card, formatFaxDate(context, entry.followUp)),
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        TextButton(onClick = { actions.onFollowUpDone(entry) }) {
                            Text(stringResource(R.string.fu_done), fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                // Reply, follow-up and mail are shown as buttons. Open, share, forward and, when
                // it applies, save-contact are in the overflow menu.
                FlowRow(verticalArrangement = Arrangement.Center) {
                    action(R.string.fax_action_reply) { actions.onReply(entry) }
                    action(R.string.fu_title) { actions.onFollowUp(entry) }
                    action(R.string.mail_action) { actions.onMail(entry) }
                    Box {
                        // The button shows the vertical ellipsis character and opens the overflow
                        // menu by setting menu to true.
                        TextButton(onClick = { menu = true }, contentPadding = PaddingValues(horizontal = 8.dp)) {
                            Text(
                                "\u22EE",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                        // Every menu item closes the menu before it runs its action, so the menu
                        // does not stay open over a dialog or a new screen.
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            DropdownMenuItem(text = { Text(stringResource(R.string.fax_action_open)) }, onClick = { menu = false; actions.onOpen(entry) })
                            DropdownMenuItem(text = { Text(stringResource(R.string.share)) }, onClick = { menu = false; actions.onShare(entry) })
                            DropdownMenuItem(text = { Text(stringResource(R.string.fax_action_forward)) }, onClick = { menu = false; actions.onForward(entry) })
                            // Als Kontakt speichern nur, wenn die Nummer bekannt ist, der Name aber nicht.
                            if (entry.number != null && entry.name.isBlank()) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.fax_action_save_contact)) },
                                    onClick = { menu = false; actions.onSaveContact(entry) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Öffnet die Kontakte-App mit einem neuen Kontakt für die Faxnummer [number]. */
private fun saveContact(context: Context, number: String) {
    // The insert intent with the raw-contact type opens a new contact with the number, formatted
    // for display, filled in as a work fax number. FLAG_ACTIVITY_NEW_TASK lets the activity start
    // from a context that is not an Activity.
    val intent = Intent(ContactsContract.Intents.Insert.ACTION)
        .setType(ContactsContract.RawContacts.CONTENT_TYPE)
        .putExtra(ContactsContract.Intents.Insert.PHONE, FaxNumbers.display(number))
        .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Only ActivityNotFoundException is caught, so a device without a contacts app just does
    // nothing when the item is tapped.
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // Keine Kontakte-App: nichts zu tun.
    }
}
