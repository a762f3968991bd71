/*
 * Start screen built as one lazy column: a title row with Settings and an optional QR-scan button,
 * a card of navigation rows, the companion PC card, then the newest received faxes and the newest
 * outgoing jobs, up to RECENT of each. The inbox list is handed in by the caller. Outgoing jobs
 * are loaded here through loadOutbox on the IO dispatcher each time Outbox.changes emits. Every
 * navigation target arrives through HomeActions, so the screen only calls lambdas and never
 * navigates itself. InboxCompactCard and JobCompactCard are the compact rows used for the two
 * preview lists.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.FaxJob
import com.obbelia.frittenfax.data.InboxEntry
import com.obbelia.frittenfax.data.Outbox
import com.obbelia.frittenfax.fritzbox.FaxFile
import com.obbelia.frittenfax.ui.theme.FaxIcons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Was die Startseite auslöst; die Navigation setzt die Ziele. */
@Stable
class HomeActions(
    val onSend: () -> Unit,
    val onInbox: () -> Unit,
    val onSent: () -> Unit,
    val onCalls: () -> Unit,
    val onRecipients: () -> Unit,
    val onSettings: () -> Unit,
    val onOpenFax: (FaxFile) -> Unit,
)

/** Startseite: die Wege der App, die neuesten empfangenen Faxe und die letzten Sendungen. */
@Composable
fun HomeScreen(
    inbox: List<InboxEntry>,
    actions: HomeActions,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    /**
     * collectAsState turns the Outbox.changes flow into Compose state. Its value is used only as a
     * key for produceState below, so any new value triggers a reload.
     */
    val changes by Outbox.changes.collectAsState()
    // Reloaded on every outbox change; newest first, only the last few.
    val jobs by produceState(emptyList<FaxJob>(), changes) {
        // produceState restarts its block when changes gets a new value and cancels a load still
        // running. The load runs on Dispatchers.IO and the list stays empty until the first load
        // finishes. For example, jobs created at times 10, 50, 30, 40 and 20 become 50, 40, 30
        // after the descending sort and take(3).
        value = withContext(Dispatchers.IO) { loadOutbox(context) }
            .sortedByDescending { it.createdAt }
            .take(RECENT)
    }
    /**
     * take keeps the first three entries in the order the caller supplies, so the caller's
     * ordering decides which faxes appear here.
     */
    val recentIn = inbox.take(RECENT)

    CenteredContent {
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.app_name),
                        modifier = Modifier.weight(1f).semantics { heading() },
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // QR codes of the PC (pairing, scan orders) and licence keys; hidden without a scanner.
                    rememberQrScanAction(actions.onSettings)?.let { scan ->
                        TextButton(onClick = scan) { Text(stringResource(R.string.edition_scan_qr)) }
                    }
                    // The Settings button is always shown. The QR scan button to its left appears
                    // only when rememberQrScanAction returns a non-null action.
                    TextButton(onClick = actions.onSettings) {
                        Text(stringResource(R.string.settings_title))
                    }
                }
            }
            item {
                // Five ActionRows share one card, and their order here is the order on screen.
                // Each row only forwards to the matching HomeActions lambda.
                FaxCard(modifier = Modifier.fillMaxWidth()) {
                    ActionRow(
                        icon = FaxIcons.send,
                        title = stringResource(R.string.home_send),
                        subtitle = stringResource(R.string.home_send_hint),
                        onClick = actions.onSend,
                    )
                    ActionRow(
                        icon = FaxIcons.router,
                        title = stringResource(R.string.home_inbox),
                        subtitle = stringResource(R.string.home_inbox_hint),
                        onClick = actions.onInbox,
                    )
                    ActionRow(
                        icon = FaxIcons.history,
                        title = stringResource(R.string.nav_sent),
                        subtitle = stringResource(R.string.home_sent_hint),
                        onClick = actions.onSent,
                    )
                    ActionRow(
                        icon = FaxIcons.phone,
                        title = stringResource(R.string.calls_title),
                        subtitle = stringResource(R.string.home_calls_hint),
                        onClick = actions.onCalls,
                    )
                    ActionRow(
                        icon = FaxIcons.people,
                        title = stringResource(R.string.rec_title),
                        subtitle = stringResource(R.string.home_recipients_hint),
                        onClick = actions.onRecipients,
                    )
                }
            }
            // The paired PC's state; it opens the companion section in Settings.
            item { CompanionHomeCard(onOpen = actions.onSettings) }
            // When there are no recent faxes, this whole section is left out, heading included.
            if (recentIn.isNotEmpty()) {
                item { SectionTitle(stringResource(R.string.home_recent_in)) }
                // The "in:" and "job:" prefixes keep a fax file name and a job id with the same
                // text from producing equal keys. LazyColumn requires every key to be unique.
                items(recentIn, key = { "in:" + it.fax.name }) { entry ->
                    InboxCompactCard(entry, onOpen = { actions.onOpenFax(entry.fax) })
                }
            }
            // Like the inbox section, the outgoing section appears only when at least one job has
            // loaded. Until produceState delivers a result, jobs is the empty initial list.
            if (jobs.isNotEmpty()) {
                item { SectionTitle(stringResource(R.string.home_recent_out)) }
                items(jobs, key = { "job:" + it.id }) { job ->
                    JobCompactCard(job = job, onSent = actions.onSent)
                }
            }
        }
    }
}

/**
 * The one limit for both preview lists; raising it shows more faxes and more jobs on the start
 * screen.
 */
private const val RECENT = 3

/**
 * SectionTitle uses the same heading semantics and muted colour as GroupHeader. The 8 dp top
 * padding adds space above the spacedBy gap of the list.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp).semantics { heading() },
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Eine Zeile für ein empfangenes Fax: Absender, Zeit, Punkt für neu. */
@Composable
fun InboxCompactCard(entry: InboxEntry, onOpen: () -> Unit) {
    val context = LocalContext.current
    FaxCard(modifier = Modifier.fillMaxWidth(), onClick = onOpen) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For a seen fax the 8 dp dot is painted in the surface colour, which matches the
            // card's container. The dot is then invisible but still takes space, so titles line up
            // whether a fax is new or not.
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(
                        if (entry.isNew) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.surface,
                    ),
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // New faxes get a SemiBold title. Long titles are cut to one line with an ellipsis
                // so the date line below stays visible.
                Text(
                    entry.title(),
                    fontWeight = if (entry.isNew) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    formatFaxDate(context, entry.fax.modified),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Eine Zeile für eine Sendung: Empfänger, Stand, Zustand; tippen öffnet „Gesendet“. */
@Composable
fun JobCompactCard(job: FaxJob, onSent: () -> Unit) {
    val context = LocalContext.current
    // jobLook supplies the meta text, the chip label and the ChipKind used in this row.
    val look = jobLook(context, job)
    // A tap opens the Sent screen as a whole, not the single job.
    FaxCard(modifier = Modifier.fillMaxWidth(), onClick = onSent) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(recipientLabel(job), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    look.meta,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The status chip sits to the right of the weighted text column, separated by an 8 dp
            // spacer, so it never shrinks.
            StatusChip(text = look.chip, kind = look.kind)
        }
    }
}
