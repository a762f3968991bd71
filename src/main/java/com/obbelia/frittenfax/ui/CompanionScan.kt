/*
 * Connects the phone to a paired PC companion through QR codes and the ML Kit document scanner.
 * rememberQrScanAction sorts a scanned payload into a pairing offer, a PC scan request or a
 * license key. An accepted scan request is passed to ScanForPcRequests.start, and ScanForPcHost
 * watches ScanForPcRequests.job to open the scanner and send the PDF through
 * CompanionSync.sendToDraft. SendToPcMenuItem appears only when a pairing exists and the edition
 * allows BEGLEITER. SetupFromPcButton pairs, takes over the license and imports settings in that
 * order, but hands the credentials to its caller instead of applying them.
 */
package com.obbelia.frittenfax.ui

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ads.findActivity
import com.obbelia.frittenfax.companion.Companion
import com.obbelia.frittenfax.companion.CompanionException
import com.obbelia.frittenfax.companion.CompanionSync
import com.obbelia.frittenfax.companion.PairOffer
import com.obbelia.frittenfax.license.Editions
import com.obbelia.frittenfax.license.Feature
import com.obbelia.frittenfax.license.LicenseKey
import com.obbelia.frittenfax.phone.LocalNetworkAccess
import com.obbelia.frittenfax.send.DraftDocument
import com.obbelia.frittenfax.send.SendDraft
import com.obbelia.frittenfax.send.sendToPc
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Begleiter-Integration mit dem PC. UI-Helfer:
 *
 *  - [rememberQrScanAction] — globaler QR-„Scannen"-Button, erkennt
 *    Pairing-Codes, Scan-Aufträge des PCs und Lizenzschlüssel.
 *  - [ScanForPcHost] — startet den Dokumentenscanner für einen offenen
 *    Scan-Auftrag und schickt das PDF an den PC.
 *  - [SendToPcMenuItem] — „An den PC senden"-Aktion an Entwürfen.
 *  - [SetupFromPcButton] — Einrichtung per Kopplungscode des PCs.
 */

@Composable
fun rememberQrScanAction(onOpenSettings: () -> Unit): (() -> Unit)? {
    val ctx = LocalContext.current
    // remember has no keys, so availability is checked once while this call stays in composition.
    // A null return lets the caller leave the scan button out.
    val available = remember { QrScan.available(ctx) }
    if (!available) return null
    val appCtx = ctx.applicationContext
    val scope = rememberCoroutineScope()
    // The strings are resolved here because stringResource only works during composition, and the
    // callbacks below run later, outside it.
    val unknownMsg = stringResource(R.string.qr_unknown)
    val scanOtherPcMsg = stringResource(R.string.scan_pc_other)
    val needsProMsg = stringResource(R.string.scan_pc_needs_pro)
    // The lambda is keyed on every value it captures, so a new one is built only when one of those
    // values changes.
    return remember(ctx, onOpenSettings, scope, appCtx, unknownMsg, needsProMsg, scanOtherPcMsg) {
        {
            // If the context cannot be resolved to an Activity, the click does nothing.
            ctx.findActivity()?.let { activity ->
                QrScan.scan(activity, { raw ->
                    when {
                        // The checks run in this order: pairing offer, then the FFSCAN1: prefix,
                        // then license key, then the unknown-code toast.
                        PairOffer.isPairing(raw) -> {
                            CompanionRequests.offer(raw)
                            onOpenSettings()
                        }
                        // Scan-Auftrag des PCs: nur vom gekoppelten PC und mit
                        // Begleiter-Freischaltung annehmen.
                        raw.trim().startsWith("FFSCAN1:") -> scope.launch {
                            // A null result means the payload could not be parsed. Otherwise first
                            // is the PC id checked against the pairing, and second is the request
                            // passed to start.
                            val parsed = CompanionSync.parseScanQr(raw)
                            // first() reads the current pairing once instead of observing it.
                            val pairing = Companion.pairing(appCtx).first()
                            // The order decides the message. An unparseable code shows unknownMsg.
                            // A valid code without BEGLEITER shows needsProMsg even when the PC
                            // matches. A valid code from another PC with BEGLEITER shows
                            // scanOtherPcMsg.
                            when {
                                parsed == null ->
                                    Toast.makeText(appCtx, unknownMsg, Toast.LENGTH_LONG).show()
                                !Editions.allows(Feature.BEGLEITER) ->
                                    Toast.makeText(appCtx, needsProMsg, Toast.LENGTH_LONG).show()
                                pairing != null && pairing.pcId == parsed.first ->
                                    ScanForPcRequests.start(parsed.second)
                                else ->
                                    Toast.makeText(appCtx, scanOtherPcMsg, Toast.LENGTH_LONG).show()
                            }
                        }
                        // Lizenzschlüssel an die Lizenzeingabe weiterreichen.
                        LicenseKey.extract(raw) != null -> LicenseInput.offer(raw)
                        else -> Toast.makeText(appCtx, unknownMsg, Toast.LENGTH_LONG).show()
                    }
                }, {})
            }
        }
    }
}

/**
 * Wartet auf einen offenen Scan-Auftrag, startet dafür den Dokumentenscanner
 * und sendet das gescannte PDF an den PC.
 */
@Composable
fun ScanForPcHost() {
    val ctx = LocalContext.current
    val appCtx = ctx.applicationContext
    val scope = rememberCoroutineScope()
    // A non-null job starts the scanner in the LaunchedEffect below, and the same job is used
    // again when the result arrives.
    val job by ScanForPcRequests.job.collectAsState()
    val doneMsg = stringResource(R.string.scan_pc_done)
    val failMsg = stringResource(R.string.scan_pc_failed)
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        val j = job
        ScanForPcRequests.clear()
        if (result.resultCode == Activity.RESULT_OK && j != null) {
            // If the result holds no PDF, the callback returns without showing a toast.
            val uri = GmsDocumentScanningResult.fromActivityResultIntent(result.data)?.pdf?.uri
                ?: return@rememberLauncherForActivityResult
            scope.launch {
                try {
                    val bytes = appCtx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: error("leer")
                    // The whole scan is sent as a single file named Scan.pdf for the request j.
                    CompanionSync.sendToDraft(appCtx, listOf("Scan.pdf" to bytes), j)
                    Toast.makeText(appCtx, doneMsg, Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    // Only a CompanionException adds its kind name to the message. Any other
                    // exception adds an empty string after the space.
                    Toast.makeText(
                        appCtx,
                        failMsg + " " + ((e as? CompanionException)?.kind?.name ?: ""),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }
    // The effect is keyed on job, so it runs again when the request changes and stops at once when
    // job is null.
    LaunchedEffect(job) {
        if (job == null) return@LaunchedEffect
        val activity = ctx.findActivity() ?: return@LaunchedEffect
        // The scanner allows gallery import, up to 30 pages, PDF output only and full mode. PDF
        // output is needed because the result callback reads only pdf.uri.
        val options = GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(true)
            .setPageLimit(30)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build()
        // On success the intent sender is launched through launcher, whose callback handles the
        // result. On failure the request is cleared and the failure toast is shown.
        GmsDocumentScanning.getClient(options).getStartScanIntent(activity)
            .addOnSuccessListener { sender ->
                launcher.launch(IntentSenderRequest.Builder(sender).build())
            }
            .addOnFailureListener {
                ScanForPcRequests.clear()
                Toast.makeText(appCtx, failMsg, Toast.LENGTH_LONG).show()
            }
    }
}

/**
 * „An den PC senden"-Eintrag für Entwürfe — nur sichtbar bei bestehender
 * Kopplung und freigeschaltetem Begleiter.
 */
@Composable
fun SendToPcMenuItem(draft: SendDraft, doc: DraftDocument, onDone: () -> Unit) {
    val appCtx = LocalContext.current.applicationContext
    // The flow is remembered so recomposition does not create a new one. Because the initial value
    // is null, the item stays hidden until a pairing is emitted.
    val pairingFlow = remember { Companion.pairing(appCtx) }
    val pairing by pairingFlow.collectAsState(initial = null)
    val edition by editionState()
    // The item is left out when there is no pairing or when the edition does not allow BEGLEITER.
    if (pairing == null || !edition.allows(Feature.BEGLEITER)) return
    val doneMsg = stringResource(R.string.scan_pc_done)
    val failMsg = stringResource(R.string.scan_pc_failed)
    // onDone runs before the send starts. sendToPc reports success as a Boolean, which picks the
    // toast text.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.scan_to_pc)) },
        onClick = {
            onDone()
            draft.sendToPc(appCtx, doc) { ok ->
                Toast.makeText(appCtx, if (ok) doneMsg else failMsg, Toast.LENGTH_LONG).show()
            }
        },
    )
}

/**
 * Button im Setup: Kopplungscode des PCs scannen → koppeln → Lizenz
 * übernehmen → Einstellungen holen und ohne Zugangsdaten anwenden → die
 * Zugangsdaten über [onCredentials] melden statt sie selbst zu füllen.
 */
@Composable
fun SetupFromPcButton(
    busy: Boolean,
    onBusy: (Boolean) -> Unit,
    onResult: (String) -> Unit,
    onCredentials: (host: String, user: String, password: String) -> Unit,
) {
    val ctx = LocalContext.current
    val available = remember { QrScan.available(ctx) }
    if (!available) return
    val appCtx = ctx.applicationContext
    val scope = rememberCoroutineScope()
    // Resources are captured here so getString can be called inside the coroutine, outside
    // composition.
    val res = LocalResources.current
    OutlinedButton(
        onClick = {
            ctx.findActivity()?.let { activity ->
                QrScan.scan(activity, { raw ->
                    onBusy(true); onResult(res.getString(R.string.setup_pc_running))
                    scope.launch {
                        try {
                            // An unreadable code ends up in the PairOffer.Invalid catch, which
                            // shows setup_pc_failed.
                            val offer = PairOffer.parseQr(raw)
                            val pairing = Companion.pair(appCtx, offer)
                            // A license is optional. A null result skips LicenseInput and keeps
                            // the setup going.
                            Companion.fetchLicense(appCtx)?.let { LicenseInput.offer(it, pairing.name) }
                            // Credentials are requested here, but the apply call below uses every
                            // Item except CREDENTIALS, so they are never applied at this point.
                            val imported = CompanionSync.fetchSettings(appCtx, wantCredentials = true)
                            // Zugangsdaten werden gemeldet statt hier angewendet.
                            CompanionSync.apply(
                                appCtx,
                                imported,
                                CompanionSync.Item.entries.toSet() - CompanionSync.Item.CREDENTIALS,
                            )
                            // Ohne Passwort bleibt nur der Hinweis, dass die Zugangsdaten fehlen.
                            val creds = imported.credentials
                                ?.takeIf { it.optString("password").isNotBlank() }
                            // Credentials are handed on only if the password is not blank. For
                            // example, host "", user "a" and password "x" becomes ("fritz.box",
                            // "a", "x"), because a blank host falls back to fritz.box.
                            if (creds != null) {
                                onBusy(false)
                                onCredentials(
                                    creds.optString("host").ifBlank { "fritz.box" },
                                    creds.optString("user"),
                                    creds.optString("password"),
                                )
                            } else {
                                // Without a password the only outcome is a message naming the
                                // paired PC.
                                onResult(res.getString(R.string.setup_pc_no_credentials, pairing.name))
                                onBusy(false)
                            }
                        } catch (e: PairOffer.Invalid) {
                            onResult(res.getString(R.string.setup_pc_failed))
                            onBusy(false)
                        } catch (e: CompanionException) {
                            // Each error kind gets its own message. UNREACHABLE shows the local
                            // network hint when local network access is missing, and any other
                            // kind shows setup_pc_failed.
                            val msg = when (e.kind) {
                                CompanionException.Kind.NO_ACCESS -> R.string.setup_pc_no_access
                                CompanionException.Kind.NEEDS_PRO -> R.string.setup_pc_needs_pro
                                CompanionException.Kind.UNREACHABLE ->
                                    if (LocalNetworkAccess.missing(appCtx)) R.string.companion_err_no_local_network
                                    else R.string.companion_err_unreachable
                                else -> R.string.setup_pc_failed
                            }
                            onResult(res.getString(msg))
                            onBusy(false)
                        }
                    }
                }, {})
            }
        },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.setup_scan_from_pc)) }
}
