/*
 * Builds two cards: one explains faxing from a Windows PC and links to a guide, the other offers a
 * help page, a diagnostic report and a support mail. Tapping the diagnostic row sets `building`
 * and builds a report off the main thread. While `building` is true a blocking wait dialog shows.
 * Once `report` is set, a preview dialog appears. Sharing from the preview writes a ZIP in the
 * background, opens a mail chooser with it attached, and clears `report`. The plain support row
 * skips all of this and opens a mail without an attachment.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ContainedLoadingIndicator
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.obbelia.frittenfax.AppLanguage
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.companion.Companion
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.license.EditionState
import com.obbelia.frittenfax.security.AppLock
import com.obbelia.frittenfax.support.Diagnostics
import com.obbelia.frittenfax.ui.theme.FaxIcons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.time.LocalDateTime

const val HELP_URL = "https://docs.example/hilfe/"
const val WINDOWS_URL = "https://docs.example/windows/"

/** Sprache als Abfrageparameter an die URL hängen; unbekannte Sprachen
 *  werden zu „en“. */
private fun withLang(url: String, language: String): String {
    // A language code outside AppLanguage.ALL, say "xx", falls back, so the result is the URL
    // followed by "?lang=en".
    val safe = language.takeIf { it in AppLanguage.ALL } ?: "en"
    return "$url?lang=$safe"
}

/** Link im Browser öffnen; AppLock erwartet die Rückkehr in die App. */
private fun openUrl(context: Context, url: String) {
    // This runs before startActivity, so it is called even when no browser can take the intent.
    AppLock.expectReturn()
    // If no app handles ACTION_VIEW, the exception is swallowed and the tap does nothing.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/** Erklärung + Link zur Anleitung „Fax vom Windows-PC". */
@Composable
fun WindowsSection(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Takes the language of the first system locale in the current configuration, so the link
    // follows a configuration change on the next recomposition.
    val lang = LocalConfiguration.current.locales[0].language
    FaxCard(modifier = modifier) {
        Column {
            Text(
                stringResource(R.string.windows_text),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp),
            )
            ActionRow(
                icon = FaxIcons.forward,
                title = stringResource(R.string.windows_open),
                subtitle = stringResource(R.string.windows_open_hint),
                onClick = { openUrl(context, withLang(WINDOWS_URL, lang)) },
            )
        }
    }
}

/** Hilfeseite, Diagnose, Support-Mail. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SupportSection(edition: EditionState, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lang = LocalConfiguration.current.locales[0].language
    val scope = rememberCoroutineScope()

    // True from the tap until the report exists. It blocks a second build and drives the wait
    // dialog.
    var building by remember { mutableStateOf(false) }
    // The last built report. When non-null it opens the preview, and both share and close reset it
    // to null.
    var report by remember { mutableStateOf<Diagnostics.Report?>(null) }

    FaxCard(modifier = modifier) {
        Column {
            ActionRow(
                icon = FaxIcons.info,
                title = stringResource(R.string.support_help),
                subtitle = stringResource(R.string.support_help_hint),
                onClick = { openUrl(context, withLang(HELP_URL, lang)) },
            )
            ActionRow(
                icon = FaxIcons.share,
                title = stringResource(R.string.support_diagnose),
                subtitle = stringResource(R.string.support_diagnose_hint),
                onClick = {
                    if (!building) {
                        // Checking and setting the flag on the main thread in the click handler
                        // means rapid double taps start only one build.
                        building = true
                        scope.launch {
                            // Both the settings load and Diagnostics.build run on the IO
                            // dispatcher, and the result is assigned back on the composition's
                            // scope.
                            report = withContext(Dispatchers.IO) {
                                Diagnostics.build(
                                    context.applicationContext,
                                    diagnosticSettings(context.applicationContext, edition),
                                )
                            }
                            // Cleared after `report` is set, so the wait dialog gives way directly
                            // to the preview.
                            building = false
                        }
                    }
                },
            )
            // Uses a fresh support ID from the current time and passes no file, which takes the
            // attachment-free branch of mailSupport.
            ActionRow(
                icon = FaxIcons.send,
                title = stringResource(R.string.support_mail),
                subtitle = "support@mail.example",
                onClick = {
                    mailSupport(context, Diagnostics.supportId(LocalDateTime.now()), null)
                },
            )
        }
    }

    // With an empty onDismissRequest and no buttons, back presses and outside taps cannot close
    // this dialog. It disappears only when `building` turns false.
    if (building) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text(stringResource(R.string.support_preparing)) },
            text = {
                ContainedLoadingIndicator(modifier = Modifier.size(72.dp))
            },
        )
    }

    // Copying the delegated state into a local val allows the smart cast to non-null and pins the
    // report used by the share callback.
    val current = report
    if (current != null) {
        DiagnosticsDialog(
            report = current,
            onShare = {
                scope.launch {
                    // The ZIP is written off the main thread. The mail then reuses the report's
                    // own supportId, so the subject matches the ID shown in the preview title.
                    val file = withContext(Dispatchers.IO) {
                        Diagnostics.writeZip(context.applicationContext, current)
                    }
                    mailSupport(context, current.supportId, file)
                    // Cleared only after the chooser was started, which closes the preview.
                    report = null
                }
            },
            onDismiss = { report = null },
        )
    }
}

/** Vorschau des Berichts: nichts wird verschickt, ohne dass die Person es
 *  gesehen hat. */
@Composable
private fun DiagnosticsDialog(
    report: Diagnostics.Report,
    onShare: () -> Unit,
    onDismiss: () -> Unit,
) {
    // An outside tap, back press and the close button all call onDismiss; only the confirm button
    // calls onShare.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onShare) { Text(stringResource(R.string.support_share)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.support_close)) }
        },
        title = { Text(stringResource(R.string.support_preview_title, report.supportId)) },
        text = {
            val lines = remember(report) { report.preview.lines() }
            Column {
                Text(
                    stringResource(R.string.support_preview_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The fixed 360 dp height keeps the dialog bounded and lets a long report scroll
                // inside it. The lines are split only once for each report because of
                // remember(report).
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(360.dp)
                        .padding(top = 8.dp),
                ) {
                    // Each preview line becomes its own small monospace Text, so column-aligned
                    // report text stays aligned.
                    items(lines.size) { i ->
                        Text(
                            lines[i],
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 14.sp,
                        )
                    }
                }
            }
        },
    )
}

/** Mail-App mit Empfänger, Betreff und — wenn es gibt — der Diagnose-ZIP als
 *  Anhang öffnen. */
private fun mailSupport(context: Context, supportId: String, zip: File?) {
    AppLock.expectReturn()
    // The subject string is filled with the support ID, so it carries the same ID as the body.
    val subject = context.getString(R.string.support_mail_subject, supportId)
    // With a file, ACTION_SEND typed as application/zip carries the attachment. Without one,
    // SENDTO is used.
    val intent = if (zip != null) {
        Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, context.getString(R.string.support_mail_body, supportId))
            // The authority must match a FileProvider declared for the app, and the file must lie
            // in one of its configured paths, or getUriForFile throws.
            putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(context, "com.obbelia.frittenfax.fileprovider", zip),
            )
            // Lets the chosen mail app read the content URI of the attachment.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    } else { // kein Anhang: reine Mail an der Adresse
        // The "mailto:" data with ACTION_SENDTO limits the chooser to apps that handle mail links.
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, context.getString(R.string.support_mail_body, supportId))
        }
    }
    // The chooser is titled with the support mail label, and a failure to start it is swallowed.
    runCatching {
        context.startActivity(
            Intent.createChooser(intent, context.getString(R.string.support_mail))
        )
    }
}

/** Eckdaten von Ausgabe und Einstellungen für den Diagnosebericht. */
private suspend fun diagnosticSettings(context: Context, edition: EditionState): Map<String, Any?> {
    // FaxSettings.load is a suspend call. Here it runs inside the IO context of the caller's
    // withContext.
    val d = FaxSettings(context).load()
    // Values mix enum names, booleans and numbers under German labels. The cover company and
    // footer are reported only as set or blank, never as text, and "Windows-Link" is always true.
    return mapOf(
        "Ausgabe" to edition.edition.name,
        "Bezahlt" to edition.paidEdition.name,
        "Bestand 1.4" to edition.legacy,
        "werbefrei" to edition.isAdFree,
        "Demo" to edition.demo,
        "Probe (Tage)" to edition.trialEndsInDays,
        "MDM-Lizenz" to edition.managedLicense,
        "Kennung" to d.identNumber,
        "Kopfzeile" to d.header,
        "Absendernummer" to d.callingNumber,
        "Testnummer" to d.testNumber,
        "Controller" to d.controller,
        "Wahlwiederholungen" to d.retries,
        "Abstand (min)" to d.retryDelayMinutes,
        "ECM" to d.ecmEnabled,
        "max. Geschwindigkeit" to d.maxSpeedBps,
        "Ländervorwahl" to d.countryCode,
        "Amtsholung" to d.dialPrefix,
        "Deckblatt Firma" to d.coverCompany.isNotBlank(),
        "Deckblatt Fußzeile" to d.coverFooter.isNotBlank(),
        "Sendebericht" to d.reportEnabled,
        "Sendebericht Inhalt" to d.reportContent,
        "Überwachung" to d.monitorEnabled,
        "Empfang" to d.receiveEnabled,
        "Begleiter gekoppelt" to Companion.isPaired(context),
        "Windows-Link" to true,
    )
}
