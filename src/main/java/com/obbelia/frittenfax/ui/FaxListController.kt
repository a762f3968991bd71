package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.capi.CapiProbe
import com.obbelia.frittenfax.companion.PcFaxes
import com.obbelia.frittenfax.data.BoxStatus
import com.obbelia.frittenfax.data.BoxStatusStore
import com.obbelia.frittenfax.data.FaxCache
import com.obbelia.frittenfax.data.FaxState
import com.obbelia.frittenfax.data.FaxText
import com.obbelia.frittenfax.data.FaxThumbs
import com.obbelia.frittenfax.data.LocalFaxes
import com.obbelia.frittenfax.data.SenderNames
import com.obbelia.frittenfax.data.SentCopies
import com.obbelia.frittenfax.demo.DemoMode
import com.obbelia.frittenfax.fax.AccountMode
import com.obbelia.frittenfax.fax.SipFaxSettings
import com.obbelia.frittenfax.fax.sipDnsServers
import com.obbelia.frittenfax.fritzbox.FaxFile
import com.obbelia.frittenfax.fritzbox.FaxboxException
import com.obbelia.frittenfax.fritzbox.FaxboxSmb
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.license.Editions
import com.obbelia.frittenfax.license.Feature
import com.obbelia.frittenfax.phone.SipUserAgent
import com.obbelia.frittenfax.widget.FaxWidget
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Der nicht-sichtbare Kern der Fax-Liste: Laden/Aktualisieren, Gesehen-Zustand,
 * Prüfung der FRITZ!Box sowie Laden von Absender-Namen, Miniaturen und Fax-Texten.
 */
class FaxListController(
    private val context: Context,
    private val creds: FritzCredentials,
    private val scope: CoroutineScope,
) {
    private val state = FaxState(context)

    // Neueste zuerst, inklusive der PC-Faxe.
    var faxes by mutableStateOf<List<FaxFile>?>(null); private set
    /** Namen der bereits gesehenen Faxe. */
    var seen by mutableStateOf<Set<String>>(emptySet()); private set
    var error by mutableStateOf<String?>(null); private set
    /** Anmelde- oder Zugriffsfehler: die Einstellungen müssen geprüft werden. */
    var errorNeedsSettings by mutableStateOf(false); private set
    var refreshing by mutableStateOf(false); private set
    var senderNames by mutableStateOf<Map<String, String>>(emptyMap()); private set

    /** Texte der Faxe je Fax-Name. */
    var faxTexts by mutableStateOf<Map<String, String>>(emptyMap()); private set
    var senderIdents by mutableStateOf<Map<String, String>>(emptyMap()); private set

    /** Letzte Box-Prüfung (gemeinsam gespeichert im [BoxStatusStore]). */
    var boxStatus by mutableStateOf(BoxStatusStore.last); private set
    /** Ergebnis der Box-Prüfung als Text für den Dialog. */
    var capiStatus by mutableStateOf<String?>(null); private set
    var capiTesting by mutableStateOf(false); private set

    val host: String get() = creds.host

    fun refresh() {
        // A call while a refresh is running is dropped, not queued. The flag is set before the
        // launch, so a second call right after this one already sees it.
        if (refreshing) return
        refreshing = true; error = null; errorNeedsSettings = false
        scope.launch {
            try {
                val listing = withContext(Dispatchers.IO) {
                    FaxboxSmb(creds, dir = LocalFaxes.dir(context)).list()
                }
                // PC-Faxe dazumischen; ein Fehler dabei ergibt eine leere Liste.
                val pcFaxes = withContext(Dispatchers.IO) {
                    // A failure here must not fail the box listing, so the box faxes still show
                    // without the PC faxes.
                    runCatching { PcFaxes.refresh(context) }.getOrDefault(emptyList())
                }
                // Box and PC faxes are merged into one list ordered by modified time, newest
                // first.
                val list = (listing.received + pcFaxes).sortedByDescending { it.modified }
                // Am PC gesehene Faxe dazu.
                val peerSeen = withContext(Dispatchers.IO) {
                    runCatching { PcFaxes.seenAtPc(context) }.getOrDefault(emptySet())
                }
                // Only the box state records these names; PC-side seen marks are merged in memory
                // and not stored here.
                val newState = state.observe(list.map { it.name })
                seen = newState.seen + peerSeen
                faxes = list

                // Das Widget bekommt dieselbe Liste und denselben Gesehen-Zustand; Fehler werden ignoriert.
                runCatching { FaxWidget.update(context, list, seen) }

                // Namen, Miniaturen und Texte erst danach im Hintergrund laden.
                loadNamesAndThumbs(list)

                // Gesendete Kopien aus dem Listing vergessen; Fehler werden ignoriert.
                scope.launch(Dispatchers.IO) {
                    runCatching { SentCopies.forget(context, listing.sentCopies) }
                }
            } catch (e: CancellationException) {
                // Must be rethrown; the generic catch below would otherwise turn a cancelled scope
                // into an error message.
                throw e
            } catch (e: Exception) {
                error = describeError(context, e)
                // Only logon and access-denied errors point to the settings; every other error,
                // including non-Faxbox ones, leaves this false.
                errorNeedsSettings = (e as? FaxboxException)?.let {
                    it.resId == R.string.fax_err_logon || it.resId == R.string.fax_err_access_denied
                } ?: false
            } finally {
                // Runs on success, failure and cancellation, so a later refresh is never locked
                // out.
                refreshing = false
            }
        }
    }

    // Laufende Namen-/Miniaturen-/Texte-Arbeit — wird vor neuem Laden abgebrochen.
    private var thumbJob: Job? = null

    /** Lädt Absender-Namen, Kennungen, Miniaturen und Fax-Texte im Hintergrund. */
    private fun loadNamesAndThumbs(list: List<FaxFile>) {
        // Cancels work for an older list so its results cannot overwrite those of the newer one.
        thumbJob?.cancel()
        thumbJob = scope.launch(Dispatchers.IO) {
            // Bei Fehlern bleibt der bisherige Wert stehen.
            runCatching { senderNames = SenderNames.load(context) }
            runCatching { senderIdents = LocalFaxes.idents(context) }

            // Miniaturen; ein Abbruch wird durchgereicht, andere Fehler werden ignoriert.
            try {
                // The isActive check lets thumbnail preparation stop early once this job is
                // cancelled.
                FaxThumbs.prepare(context, creds, list) { isActive }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }

            // A job cancelled while preparing thumbnails stops here, before it loads stale texts.
            ensureActive()
            // Fax-Texte; die Indexierung (höchstens 40 Faxe) nur, wenn die Edition es erlaubt.
            runCatching {
                faxTexts = FaxText.load(context, list)
                // Because the list is newest first, only the 40 newest faxes are indexed.
                if (Editions.allows(Feature.EMPFANG_EXTRAS)) FaxText.indexCached(context, list.take(40),
                    shouldContinue = { isActive },
                    onIndexed = { faxTexts = FaxText.load(context, list) })
            }
        }
    }

    /** Prüft die Box nur bei Bedarf oder erzwungen; sonst gilt der gespeicherte Stand. */
    fun checkBoxSilently(force: Boolean = false) {
        // Never starts a second probe while one runs; otherwise only the stored status is
        // republished.
        if (!capiTesting && (force || BoxStatusStore.needsCheck(System.currentTimeMillis()))) runProbe(show = false)
        else boxStatus = BoxStatusStore.last
    }

    /** Manuelle Prüfung mit Ergebnis-Dialog. */
    fun testCapi() {
        if (capiTesting) return
        runProbe(show = true)
    }

    /** Prüft die Box: bei reinem SIP-Konto per Registrierung, sonst per CAPI-Probe. */
    private fun runProbe(show: Boolean) {
        // Checking is shown and stored before the probe starts, so the UI changes at once.
        capiTesting = true; setStatus(BoxStatus.Checking)
        if (show) capiStatus = context.getString(R.string.capi_test_running)
        scope.launch {
            try {
                if (AccountMode.isSipOnly(creds)) {
                    val sip = SipFaxSettings(context)
                    // Die ganze Registrierung läuft im IO-Kontext.
                    val (ok, text) = withContext(Dispatchers.IO) {
                        val account = sip.load().account(sip.password())
                        val agent = SipUserAgent(account, dnsServers = { sipDnsServers(context) })
                        // The agent is stopped even if start or the wait throws. If start fails,
                        // waitRegistered is skipped, but regText is still returned.
                        try { (agent.start() && agent.waitRegistered(8000)) to agent.regText }
                        finally { agent.stop(1500) }
                    }
                    val now = System.currentTimeMillis()
                    setStatus(if (ok) BoxStatus.Connected(now) else BoxStatus.Unreachable(text, now))
                    // The mark is added here so the SIP result reads like the CAPI result text.
                    if (show) capiStatus = (if (ok) "✔ " else "✘ ") + text
                } else {
                    val result = withContext(Dispatchers.IO) {
                        if (DemoMode.isDemo(creds)) DemoMode.probe() else CapiProbe.run(creds.host)
                    }
                    val text = result.text(context)
                    val now = System.currentTimeMillis()
                    // The stored reason has no failure mark, e.g. "✘ timeout" becomes "timeout".
                    setStatus(if (result.success) BoxStatus.Connected(now) else BoxStatus.Unreachable(text.removePrefix("✘").trim(), now))
                    if (show) capiStatus = text
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val reason = describeError(context, e)
                setStatus(BoxStatus.Unreachable(reason, System.currentTimeMillis()))
                if (show) capiStatus = reason
            } finally {
                capiTesting = false
            }
        }
    }

    /**
     * Keeps the shared store and this controller's state the same.
     */
    private fun setStatus(status: BoxStatus) {
        BoxStatusStore.last = status
        boxStatus = status
    }

    fun dismissCapiStatus() {
        // While a probe runs, its text cannot be dismissed.
        if (!capiTesting) capiStatus = null
    }

    fun markSeen(name: String) {
        // PC-Faxe zusätzlich auf der PC-Seite als gesehen melden.
        if (PcFaxes.isPcName(name)) scope.launch(Dispatchers.IO) { PcFaxes.markSeen(context, name) }
        if (name in seen) return
        // The in-memory set changes at once; saving it happens later in the background.
        seen = seen + name
        scope.launch { state.markSeen(name) }
        // Auch im Widget als gesehen markieren; Fehler werden ignoriert.
        runCatching { FaxWidget.markSeen(context, name) }
    }

    /** Liefert die lokale Kopie des Faxes; lädt sie nach, wenn sie fehlt oder die Größe nicht passt. */
    fun localFile(fax: FaxFile): File {
        val target = FaxCache.fileFor(context, fax.name)
        // A size mismatch means a partial or changed copy, so it is downloaded again. The download
        // blocks the calling thread.
        if (target.exists() && target.length() == fax.size) return target
        FaxboxSmb(creds, dir = LocalFaxes.dir(context)).download(fax, target)
        return target
    }
}
