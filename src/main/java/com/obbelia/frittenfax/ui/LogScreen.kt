/*
 * Shows the app's own outbox jobs and the fax box's stored copies of sent faxes in one searchable
 * list, with cards that open, edit, mail, resend or delete them. LogScreen restarts a background
 * load of every entry when either change counter moves, then runs the result through SentLogic
 * with the current filter, query and clock and inserts a DayGroup header where the day changes.
 * The mixed list of headers and entries is rendered lazily: app jobs go to JobCard and box copies
 * to BoxCopyCard. Both cards work on the PDF files behind each entry and hand most actions back to
 * the caller through the callbacks passed into LogScreen. BoxCopyCard only gets its PDF through
 * withPdf, which uses the local copy if one exists and otherwise downloads it with the
 * credentials.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import android.widget.Toast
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.BoxSentCopies
import com.obbelia.frittenfax.data.DayGroup
import com.obbelia.frittenfax.data.FaxJob
import com.obbelia.frittenfax.data.InboxLogic
import com.obbelia.frittenfax.data.JobState
import com.obbelia.frittenfax.data.Outbox
import com.obbelia.frittenfax.data.SentEntry
import com.obbelia.frittenfax.data.SentFilter
import com.obbelia.frittenfax.data.SentLogic
import com.obbelia.frittenfax.data.loadSent
import com.obbelia.frittenfax.fax.FaxNumbers
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.send.JobTexts
import com.obbelia.frittenfax.send.OutboxControl
import com.obbelia.frittenfax.ui.theme.FaxIcons
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Log tab: the app's outbox jobs and the box's copies of sent faxes,
 * grouped by day, with filter chips and a search field. Pull to
 * refresh calls [onRefresh].
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun LogScreen(
  modifier: Modifier = Modifier,
  creds: FritzCredentials? = null,
  onRefresh: () -> Unit = {},
  refreshing: Boolean = false,
  onForward: (java.io.File) -> Unit = {},
  onEdit: (java.io.File, String, String) -> Unit = { _, _, _ -> },
  onMail: (List<MailDocument>, String, Long) -> Unit = { _, _, _ -> },
  onMailLog: () -> Unit = {},
  onResend: (java.io.File, String?, String) -> Unit = { _, _, _ -> },
  draftHasContent: () -> Boolean = { false },
) {
  // Captured once here so the loader and both card types share it for file directories and
  // actions.
  val context = LocalContext.current
  // Reload whenever the outbox or the box copies change. The filter
  // chips, search text and search mode survive recreation.
  val version by Outbox.changes.collectAsState()
  val boxVersion by BoxSentCopies.changes.collectAsState()
  // Holds the full, unfiltered load result; filtering happens on every recomposition, so changing
  // a chip or the query needs no reload.
  var all by remember { mutableStateOf<List<SentEntry>>(emptyList()) }
  // Tells "not loaded yet" apart from "loaded and empty", so the empty-state message only appears
  // after the first load has finished.
  var loaded by remember { mutableStateOf(false) }
  var filter by rememberSaveable { mutableStateOf(SentFilter.ALL) }
  var query by rememberSaveable { mutableStateOf("") }
  // True puts the search field in place of the title row.
  var searching by rememberSaveable { mutableStateOf(false) }
  // The entries are loaded off the main thread.
  LaunchedEffect(version, boxVersion) {
    // If either counter changes while a load is running, LaunchedEffect cancels the old coroutine,
    // and withContext then throws on return instead of assigning the stale list.
    all = withContext(Dispatchers.IO) { Outbox.loadSent(context) }
    loaded = true
  }

  // Apply the filter and search, then put a day header before each
  // day's entries. Unfinished app jobs get no header of their own.
  val now = System.currentTimeMillis()
  // The same timestamp feeds both the filter and the day grouping, so an entry's header always
  // agrees with the filter's idea of now.
  val entries = SentLogic.apply(all, filter, query, now)
  // Mixes DayGroup headers and SentEntry values; the item key and the when dispatch below rely on
  // these being the only two kinds.
  val listItems: List<Any> = buildList {
    var lastGroup: DayGroup? = null
    for (entry in entries) {
      // Unfinished app jobs neither get a header nor change lastGroup. For example [running,
      // finished on day A, box copy on day A, finished on day B] becomes [running, A, finished,
      // box, B, finished].
      if (entry !is SentEntry.App || entry.job.state.isFinished()) {
        val group = InboxLogic.dayGroup(entry.time, now)
        // A header is only added when the group differs from the previous headed entry, so each
        // day gets one header as long as SentLogic returns that day's entries next to each other.
        if (group != lastGroup) {
          add(group)
          lastGroup = group
        }
      }
      // Every filtered entry is added, with or without a header in front.
      add(entry)
    }
  }

  Column(modifier = modifier.fillMaxSize()) {
    CenteredContent {
      Column(modifier = Modifier.fillMaxSize()) {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 4.dp, end = 8.dp, bottom = 0.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          if (searching) {
            TextField(
              value = query,
              onValueChange = { query = it },
              modifier = Modifier.weight(1f),
              placeholder = { Text(stringResource(R.string.search_hint)) },
              singleLine = true,
            )
          } else {
            // Title (screen heading announced by TalkBack) with
            // language toggle and log mail button.
            Text(
              stringResource(R.string.nav_sent),
              modifier = Modifier.weight(1f).semantics { heading() },
              fontWeight = FontWeight.Bold,
              style = MaterialTheme.typography.titleLarge,
            )
            LanguageToggle()
            TextButton(
              onClick = onMailLog,
              contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
              Text(stringResource(R.string.mail_log_title))
            }
          }
          // Resolved here because stringResource is composable and the semantics lambda below is
          // not.
          val searchLabel = stringResource(
            if (searching) R.string.search_close else R.string.search_open
          )
          // Closing the search also clears the query, so the list goes straight back to showing
          // everything the chip allows.
          IconButton(
            onClick = {
              searching = !searching
              if (!searching) query = ""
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
        // Exactly one chip is selected at a time, because each one compares against and sets the
        // single saved filter value.
        FlowRow(
          modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          FaxFilterChip(
            selected = filter == SentFilter.ALL,
            onClick = { filter = SentFilter.ALL },
            label = { Text(stringResource(R.string.sent_filter_all)) },
          )
          FaxFilterChip(
            selected = filter == SentFilter.WEEK,
            onClick = { filter = SentFilter.WEEK },
            label = { Text(stringResource(R.string.sent_filter_week)) },
          )
          FaxFilterChip(
            selected = filter == SentFilter.FAILED,
            onClick = { filter = SentFilter.FAILED },
            label = { Text(stringResource(R.string.sent_filter_failed)) },
          )
          FaxFilterChip(
            selected = filter == SentFilter.BOX,
            onClick = { filter = SentFilter.BOX },
            label = { Text(stringResource(R.string.sent_filter_box)) },
          )
        }
        // The refresh indicator follows the caller's refreshing flag; this screen never sets it
        // itself.
        PullToRefreshBox(
          isRefreshing = refreshing,
          onRefresh = onRefresh,
          modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
          LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
          ) {
            // Shows nothing before the first load. Afterwards, an empty store gives the full empty
            // state, and entries hidden by the filter or search give only a short hint.
            if (loaded && entries.isEmpty()) {
              item {
                if (all.isEmpty()) {
                  EmptyState(
                    title = stringResource(R.string.empty_sent_title),
                    text = stringResource(R.string.empty_sent_text),
                    icon = FaxIcons.send,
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
            // LazyColumn keys must be unique: entries use their own key, and headers use their
            // string form with an "h:" prefix.
            items(listItems, key = { r -> if (r is SentEntry) r.key else "h:$r" }) { r ->
              when (r) {
                is DayGroup -> GroupHeader(r)
                is SentEntry.App ->
                  JobCard(job = r.job, context = context, onEdit = onEdit, onMail = onMail)
                is SentEntry.Box ->
                  BoxCopyCard(
                    entry = r,
                    context = context,
                    creds = creds,
                    onForward = onForward,
                    onMail = onMail,
                    onEdit = onEdit,
                    onResend = onResend,
                    draftHasContent = draftHasContent,
                  )
              }
            }
          }
        }
      }
    }
  }
}

/**
 * Card for one outbox job. Unfinished jobs offer only Cancel. Finished jobs offer View when the
 * PDF exists, Edit and Mail when a report file exists, Retry when there is a report or the job
 * went via the PC, and Remove in every case.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun JobCard(
  job: FaxJob,
  context: android.content.Context,
  onEdit: (java.io.File, String, String) -> Unit = { _, _, _ -> },
  onMail: (List<MailDocument>, String, Long) -> Unit = { _, _, _ -> },
) {
  // Null unless the name resolves to a regular file. An empty pdfName points at the directory
  // itself, which fails isFile. A null value leaves the card unclickable and hides View.
  val pdfFile = java.io.File(Outbox.pdfDir(context), job.pdfName).takeIf { it.isFile }
  // Counts as a PC job only when no PDF name was recorded.
  val viaPc = job.viaPc && job.pdfName.isEmpty()
  // Report PDF attached to the job (null when missing).
  val reportFile = job.reportName.takeIf { it.isNotBlank() }?.let {
    java.io.File(Outbox.pdfDir(context), it).takeIf { file -> file.exists() }
  }
  val look = jobLook(context, job)
  // Unfinished jobs only offer cancelling.
  val running = !job.state.isFinished()
  // Decides the icon: waiting and queued jobs show the history icon, every other state the router
  // icon.
  val waiting = job.state == JobState.WAITING || job.state == JobState.QUEUED
  // For example, 2 attempts out of a maximum of 3 appends " · " plus the formatted string with 2
  // and 3. With zero attempts there is no suffix.
  val attemptsText = if (job.attempts > 0) {
    " · " + stringResource(R.string.job_attempts, job.attempts, job.maxAttempts)
  } else ""
  // The inner braces build the click lambda, so the card is only clickable when the PDF exists.
  FaxCard(modifier = Modifier.fillMaxWidth(), onClick = pdfFile?.let { { openPdf(context, it) } }) {
    Row(modifier = Modifier.padding(12.dp)) {
      Box(
        modifier = Modifier
          .size(40.dp)
          .clip(RoundedCornerShape(12.dp))
          .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
      ) {
        FaxIcon(
          icon = if (waiting) FaxIcons.history else FaxIcons.router,
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = MaterialTheme.colorScheme.onPrimaryContainer,
        )
      }
      Spacer(Modifier.width(12.dp))
      Column(modifier = Modifier.weight(1f)) {
        Row(verticalAlignment = Alignment.Top) {
          Column(modifier = Modifier.weight(1f)) {
            Text(
              recipientLabel(job),
              fontWeight = FontWeight.SemiBold,
              style = MaterialTheme.typography.titleMedium,
            )
            if (job.subject.isNotBlank()) {
              Text(
                job.subject,
                style = MaterialTheme.typography.bodyMedium,
              )
            }
            if (job.senderName.isNotBlank()) {
              Text(
                stringResource(R.string.sp_job_sender, job.senderName),
                style = MaterialTheme.typography.bodySmall,
              )
            }
            if (job.viaPc) {
              StatusChip(text = stringResource(R.string.sent_via_pc_chip), kind = ChipKind.INFO)
            }
          }
          Spacer(Modifier.width(8.dp))
          StatusChip(text = look.chip, kind = look.kind)
        }
        Text(
          look.meta + attemptsText,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
        )
        // The job message is hidden once the job is SENT. A FAILED job shows it in the error
        // colour.
        if (job.message.isNotBlank() && job.state != JobState.SENT) {
          Text(
            JobTexts.render(context, job.message),
            color = if (job.state == JobState.FAILED) {
              MaterialTheme.colorScheme.error
            } else {
              MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.bodySmall,
          )
        }
        // Progress is only drawn while sending. The page text appears only when SendProgress
        // reports a page number.
        if (job.state == JobState.SENDING) {
          val progress = SendProgress.of(job)
          Row(
            modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            SendProgressBar(progress, modifier = Modifier.weight(1f))
            progress.page?.let { page ->
              Text(
                stringResource(R.string.sending_page, page, progress.total),
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.labelSmall,
              )
            }
          }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
          // Cancel goes through OutboxControl with the job id. Everything else is left out until
          // the job has finished.
          if (running) {
            TextButton(
              onClick = { OutboxControl.cancel(context, job.id) },
              contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
              Text(stringResource(R.string.job_cancel))
            }
          } else {
            if (pdfFile != null) {
              TextButton(
                onClick = { openPdf(context, pdfFile) },
                contentPadding = PaddingValues(horizontal = 8.dp),
              ) {
                Text(stringResource(R.string.archive_view))
              }
            }
            // Open the report in the page editor.
            if (reportFile != null) {
              TextButton(
                onClick = { onEdit(reportFile, job.displayNumber, job.recipientName) },
                contentPadding = PaddingValues(horizontal = 8.dp),
              ) {
                Text(stringResource(R.string.report_edit))
              }
            }
            // Requeue is offered for jobs with a report and for jobs
            // sent via the PC.
            if (reportFile != null || viaPc) {
              TextButton(
                onClick = { requeue(context, job) },
                contentPadding = PaddingValues(horizontal = 8.dp),
              ) {
                Text(stringResource(R.string.job_retry))
              }
            }
            // Mail the report together with the fax document.
            if (reportFile != null) {
              // The titles are resolved during composition because the onClick lambda below cannot
              // call stringResource.
              val mailPeer = recipientLabel(job)
              val sentTitle = stringResource(R.string.mail_file_sent_fax, mailPeer)
              val reportTitle = stringResource(R.string.mail_file_report, mailPeer)
              TextButton(
                onClick = {
                  val docs = listOfNotNull(
                    MailDocument(reportFile, reportTitle),
                    pdfFile?.let { MailDocument(it, sentTitle) },
                  )
                  val sentEpoch = job.finishedAt.takeIf { it > 0L }
                  onMail(docs, mailPeer, sentEpoch ?: job.createdAt)
                },
                contentPadding = PaddingValues(horizontal = 8.dp),
              ) {
                Text(stringResource(R.string.report_mail))
              }
            }
            // Removing is always offered for finished jobs and goes through a new Outbox instance
            // with the job id.
            TextButton(
              onClick = { Outbox(context).remove(job.id) },
              contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
              Text(stringResource(R.string.job_remove))
            }
          }
        }
      }
    }
  }
}

/**
 * Card for one fax copy stored on the box. Every action that needs the document goes through
 * withPdf, so the download happens at most once per tap and only when no usable local copy exists.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BoxCopyCard(
  entry: SentEntry.Box,
  context: android.content.Context,
  // Needed to download the copy from the box when it is not stored locally.
  creds: com.obbelia.frittenfax.fritzbox.FritzCredentials?,
  onForward: (java.io.File) -> Unit,
  onMail: (List<com.obbelia.frittenfax.ui.MailDocument>, String, Long) -> Unit = { _, _, _ -> },
  onEdit: (java.io.File, String, String) -> Unit = { _, _, _ -> },
  onResend: (java.io.File, String?, String) -> Unit = { _, _, _ -> },
  draftHasContent: () -> Boolean = { false },
) {
  // Tied to this card's composition, so a running download is cancelled if the card scrolls out or
  // the screen closes.
  val scope = rememberCoroutineScope()
  // Guards withPdf against overlapping downloads and drives the spinner next to the buttons.
  var loading by remember { mutableStateOf(false) }
  var askReplace by remember { mutableStateOf(false) }
  // Falls back in order: a non-blank name, then the formatted number, then the "unknown" string.
  val title = entry.name.takeIf { it.isNotBlank() }
    ?: entry.number?.let { FaxNumbers.display(it) }
    ?: stringResource(R.string.sent_box_unknown)
  // Resolve the box copy (local file or download from the box) and
  // hand it to `then`. A tap while a load is running does nothing.
  fun withPdf(then: (java.io.File) -> Unit) {
    if (loading) return
    // Only the last path segment of the box name is used, so a name such as "a/b/x.pdf" becomes
    // "x.pdf" directly inside the copies directory.
    val pdfFile = java.io.File(BoxSentCopies.pdfDir(context), java.io.File(entry.fax.name).name)
    // A zero-length file counts as missing and triggers a fresh download.
    if (pdfFile.exists() && pdfFile.length() > 0L) {
      then(pdfFile)
      return
    }
    // Without credentials a missing copy cannot be loaded and the tap silently does nothing.
    creds?.let { c ->
      loading = true
      scope.launch {
        // The target file is passed to fetch, which reports success as a Boolean. The call runs on
        // the IO dispatcher.
        val ok = withContext(Dispatchers.IO) { BoxSentCopies.fetch(context, pdfFile, c, entry) }
        loading = false
        // This runs back on the composition's main-thread scope, so `then` can start activities or
        // update state, and the Toast can be shown.
        if (ok) then(pdfFile) else Toast.makeText(context, R.string.sent_box_load_failed, Toast.LENGTH_LONG).show()
      }
    }
  }
  // Send the box copy again; the number may be missing.
  fun resend() {
    // Passes the number as it stands, which may be null. The button that leads here is only shown
    // when the number is not blank.
    withPdf { file -> onResend(file, entry.number, entry.name) }
  }
  FaxCard(
    modifier = Modifier.fillMaxWidth(),
    onClick = { withPdf { file -> openPdf(context, file) } },
  ) {
    Row(modifier = Modifier.padding(12.dp)) {
      Box(
        modifier = Modifier
          .size(40.dp)
          .clip(RoundedCornerShape(12.dp))
          .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
      ) {
        FaxIcon(
          icon = FaxIcons.router,
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = MaterialTheme.colorScheme.onPrimaryContainer,
        )
      }
      Spacer(Modifier.width(12.dp))
      Column(modifier = Modifier.weight(1f)) {
        Row(verticalAlignment = Alignment.Top) {
          Text(
            title,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
          )
          Spacer(Modifier.width(8.dp))
          StatusChip(text = stringResource(R.string.sent_box_chip), kind = ChipKind.INFO)
        }
        Text(
          formatFaxDate(context, entry.fax.modified) +
            " · " + stringResource(R.string.sent_box_meta),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
        )
        FlowRow {
          TextButton(
            onClick = { withPdf { file -> openPdf(context, file) } },
            contentPadding = PaddingValues(horizontal = 8.dp),
          ) {
            Text(stringResource(R.string.archive_view))
          }
          TextButton(
            onClick = { withPdf { file -> onEdit(file, entry.number ?: "", entry.name) } },
            contentPadding = PaddingValues(horizontal = 8.dp),
          ) {
            Text(stringResource(R.string.sent_box_edit))
          }
          // Resend needs a known number. A draft with content is not
          // replaced without asking first.
          if (!entry.number.isNullOrBlank()) {
            TextButton(
              onClick = {
                if (draftHasContent()) askReplace = true
                else resend()
              },
              contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
              Text(stringResource(R.string.sent_box_resend))
            }
          }
          TextButton(
            onClick = { withPdf(onForward) },
            contentPadding = PaddingValues(horizontal = 8.dp),
          ) {
            Text(stringResource(R.string.sent_box_forward))
          }
          // The mail is titled with the card title and dated with the copy's modification time.
          val mailTitle = stringResource(R.string.mail_file_sent_fax, title)
          TextButton(
            onClick = {
              withPdf { file ->
                onMail(
                  listOf(MailDocument(file, mailTitle)),
                  title,
                  entry.fax.modified,
                )
              }
            },
            contentPadding = PaddingValues(horizontal = 8.dp),
          ) {
            Text(stringResource(R.string.job_mail))
          }
          TextButton(
            onClick = { scope.launch(Dispatchers.IO) { BoxSentCopies.remove(context, entry) } },
            contentPadding = PaddingValues(horizontal = 8.dp),
          ) {
            Text(stringResource(R.string.sent_box_delete))
          }
          // Sits inside the button row, so it appears after the last button while a download is
          // running.
          if (loading) {
            CircularProgressIndicator(
              modifier = Modifier.size(20.dp).padding(top = 8.dp),
              strokeWidth = 2.dp,
            )
          }
        }
      }
    }
  }
  // Shown only when the draft already contains something.
  if (askReplace) {
    // Confirming first closes the dialog and then resends, which may still need to download the
    // copy first.
    AlertDialog(
      onDismissRequest = { askReplace = false },
      title = { Text(stringResource(R.string.resend_replace_title)) },
      text = { Text(stringResource(R.string.resend_replace_text)) },
      confirmButton = {
        TextButton(onClick = {
          askReplace = false
          resend()
        }) { Text(stringResource(R.string.resend_replace_confirm)) }
      },
      dismissButton = {
        TextButton(onClick = { askReplace = false }) {
          Text(stringResource(R.string.action_cancel))
        }
      },
    )
  }
}

/**
 * Passes the job to OutboxControl unchanged; JobCard's Retry button calls this.
 */
private fun requeue(context: Context, job: FaxJob) {
  OutboxControl.requeue(context, job)
}
