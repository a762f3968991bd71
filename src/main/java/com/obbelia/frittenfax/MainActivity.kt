package com.obbelia.frittenfax

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.obbelia.frittenfax.ui.SetupScreen
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.res.stringResource
import com.obbelia.frittenfax.send.DraftDocument
import com.obbelia.frittenfax.fax.FaxFileName
import com.obbelia.frittenfax.send.SendDraft
import com.obbelia.frittenfax.send.replaceDraftFile
import com.obbelia.frittenfax.ui.LogScreen
import com.obbelia.frittenfax.ui.MailDocument
import com.obbelia.frittenfax.ui.MailEditorScreen
import com.obbelia.frittenfax.ui.MailOutboxScreen
import com.obbelia.frittenfax.ui.MailRequest
import com.obbelia.frittenfax.ui.PageEditorDialog
import com.obbelia.frittenfax.ui.RecipientScreen
import com.obbelia.frittenfax.ui.ScreenTopBar
import com.obbelia.frittenfax.ui.SendScreen
import java.io.File
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.demo.DemoMode
import com.obbelia.frittenfax.license.Editions
import com.obbelia.frittenfax.data.InboxLogic
import com.obbelia.frittenfax.fritzbox.FaxFile
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.security.AppLock
import com.obbelia.frittenfax.ui.CallsScreen
import com.obbelia.frittenfax.ui.HomeActions
import com.obbelia.frittenfax.ui.ScanForPcHost
import com.obbelia.frittenfax.ui.EditionSheetHost
import com.obbelia.frittenfax.ui.FaxListController
import com.obbelia.frittenfax.ui.FaxViewScreen
import com.obbelia.frittenfax.ui.AdBanner
import com.obbelia.frittenfax.ui.HomeScreen
import com.obbelia.frittenfax.ui.TrialHintLine
import com.obbelia.frittenfax.ui.InboxScreen
import com.obbelia.frittenfax.ui.LicenseDialogsHost
import com.obbelia.frittenfax.ui.LicenseInput
import com.obbelia.frittenfax.ui.LicensesScreen
import com.obbelia.frittenfax.ui.LockScreen
import com.obbelia.frittenfax.ui.PhoneScreen
import com.obbelia.frittenfax.ui.rememberPhoneCaller
import com.obbelia.frittenfax.ui.SendStart
import com.obbelia.frittenfax.ui.SettingsScreen
import com.obbelia.frittenfax.ui.theme.FrittenFaxTheme
import com.obbelia.frittenfax.widget.Shortcuts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Die einzige Activity: setzt die Oberfläche, sperrt mit der App-Sperre und nimmt die Intents an,
 * die die App sich selbst schickt (Verknüpfungen, Kachel, Benachrichtigungen).
 */
class MainActivity : FragmentActivity() {
    /** The intent still to handle; the navigation clears it once done. */
    private val requests = MutableStateFlow<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLanguage.applyToApplication(this)
        // Rebuilt after a language switch or rotation, the activity doesn't act on its start
        // intent a second time.
        if (savedInstanceState == null) requests.value = intent
        lifecycleScope.launch {
            AppLock.settings(this@MainActivity).collect { s ->
                // „In Letzte Apps verbergen“: the system shows no content and takes no screenshot.
                if (s.enabled && s.hideRecents) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        setContent {
            FrittenFaxTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AppNavigation(requests)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        requests.value = intent
    }

    override fun onStart() {
        super.onStart()
        // Read before the first frame, so nothing of the app shows before the lock.
        AppLock.onForeground(runBlocking { AppLock.load(this@MainActivity) })
    }

    override fun onStop() {
        super.onStop()
        if (!isChangingConfigurations) AppLock.onBackground()
    }

    companion object {
        /** Neues Fax an `number` (Extras [com.obbelia.frittenfax.widget.Shortcuts.EXTRA_NUMBER], `name`). */
        const val ACTION_FAX_TO = "com.obbelia.frittenfax.action.FAX_TO"
        const val ACTION_OPEN_SETTINGS = "com.obbelia.frittenfax.action.OPEN_SETTINGS"
    }
}

/**
 * Shows the current screen and wires each screen's callbacks to the others. Without saved
 * credentials the setup shows; the lock screen covers everything while the app is locked.
 */
@Composable
private fun AppNavigation(requests: MutableStateFlow<Intent?>) {
    val context = LocalContext.current
    val store = remember { CredentialStore(context.applicationContext) }
    val creds = remember { mutableStateOf<FritzCredentials?>(null) }
    var loaded by remember { mutableStateOf(false) }
    val screen = rememberSaveable { mutableStateOf(Screen.HOME) }
    val sendStart = remember { mutableStateOf(SendStart.NONE) }
    val openFax = remember { mutableStateOf<FaxFile?>(null) }
    // Number and name of a FAX_TO intent, for the send screen to take.
    var faxTo by remember { mutableStateOf<Pair<String, String>?>(null) }
    val draft = remember { SendDraft() }
    // The mail draft in the editor, and a draft document open in the page editor.
    var mailJob by rememberSaveable { mutableStateOf<String?>(null) }
    var editDoc by remember { mutableStateOf<DraftDocument?>(null) }
    val scope = rememberCoroutineScope()
    // After a login the app asks for notifications (Android 13+); the answer changes nothing here.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // A fax from the log goes into the draft (with its number) and on to the send screen.
    val toDraft: (File, String?, String, Boolean) -> Unit = { file, number, name, edit ->
        scope.launch {
            val doc = withContext(Dispatchers.IO) { draft.importUri(context.applicationContext, Uri.fromFile(file), file.name) }
            draft.docs.add(doc)
            if (!number.isNullOrBlank()) draft.addRecipient(number, name)
            if (edit) editDoc = doc
            screen.value = Screen.SEND
        }
    }
    val draftHasContent = { draft.docs.isNotEmpty() || draft.number.isNotBlank() }
    val mail: (List<MailDocument>, String, Long) -> Unit = { docs, peer, time ->
        scope.launch { openMailJob(context, MailRequest(docs, peer, time)) { mailJob = it } }
    }

    LaunchedEffect(Unit) {
        creds.value = withContext(Dispatchers.IO) { store.load() }
        loaded = true
    }

    // The demo account's edition follows the login.
    LaunchedEffect(creds.value) { Editions.setDemo(creds.value?.let(DemoMode::isDemo) == true) }

    val request by requests.collectAsState()
    LaunchedEffect(request) {
        val intent = request ?: return@LaunchedEffect
        when (intent.action) {
            MainActivity.ACTION_FAX_TO -> {
                faxTo = intent.getStringExtra(Shortcuts.EXTRA_NUMBER).orEmpty() to intent.getStringExtra(Shortcuts.EXTRA_NAME).orEmpty()
                openFax.value = null
                screen.value = Screen.SEND
            }
            MainActivity.ACTION_OPEN_SETTINGS -> {
                openFax.value = null
                screen.value = Screen.SETTINGS
            }
        }
        requests.value = null
    }

    val locked by AppLock.locked.collectAsState()
    if (!loaded) return
    if (locked) {
        LockScreen()
        return
    }
    if (creds.value == null) {
        SetupScreen(onConnected = { c, remember -> applyCredentials(context, store, notificationPermission, creds, c, remember) })
        return
    }

    val c = creds.value ?: return
    // The received faxes: the inbox lists them, Home shows the newest.
    val faxList = remember(c) { FaxListController(context.applicationContext, c, scope) }
    LaunchedEffect(faxList) { faxList.refresh() }

    mailJob?.let { id ->
        BackHandler { mailJob = null }
        MailEditorScreen(id, onBack = { mailJob = null }, onSetup = { mailJob = null; screen.value = Screen.SETTINGS })
        return
    }
    editDoc?.let { doc ->
        PageEditorDialog(
            doc,
            // The edited copy takes the document's place (also among the unsaved scans); the old copy goes.
            onDone = { edited ->
                draft.docs.replaceAll { if (it == doc) edited else it }
                draft.unsaved.replaceAll { if (it == doc) edited else it }
                edited.replaceDraftFile(doc)
                editDoc = null
            },
            onDismiss = { editDoc = null },
        )
    }

    val home = { screen.value = Screen.HOME }
    // A call asks for the microphone first; without calling settings it leads to them.
    val call = rememberPhoneCaller(
        onNeedsSetup = { screen.value = Screen.SETTINGS },
        onCalling = { screen.value = Screen.PHONE },
    )
    BackHandler(enabled = screen.value != Screen.HOME) { home() }
    when (screen.value) {
        Screen.SETTINGS -> SettingsScreen(
            onClose = home,
            onLogout = { scope.launch { logoutAndReset(context, draft, openFax, screen, sendStart, creds) } },
            onOpenLicenses = { screen.value = Screen.LICENSES },
            onOpenMailOutbox = { screen.value = Screen.MAIL_OUTBOX },
        )
        Screen.SEND -> SendScreen(draft, onClose = home, faxTo = faxTo, onFaxToTaken = { faxTo = null }, onEdit = { editDoc = it })
        Screen.RECIPIENTS -> RecipientScreen(draft, onClose = home, onPicked = { screen.value = Screen.SEND })
        Screen.LOG -> LogScreen(
            creds = creds.value,
            onForward = { file -> toDraft(file, null, "", false) },
            onEdit = { file, number, name -> toDraft(file, number, name, true) },
            onMail = mail,
            onMailLog = { screen.value = Screen.MAIL_OUTBOX },
            // Asked before: resending replaces the draft.
            onResend = { file, number, name -> draft.reset(context); toDraft(file, number, name, false) },
            draftHasContent = draftHasContent,
        )
        Screen.MAIL_OUTBOX -> Column {
            ScreenTopBar(stringResource(R.string.mail_outbox_title), home)
            MailOutboxScreen(onOpen = { mailJob = it })
        }
        // A number from the calls goes to the send screen, as a FAX_TO intent does.
        Screen.CALLS -> CallsScreen(
            onClose = home,
            onFaxTo = { number, name ->
                faxTo = number to name
                screen.value = Screen.SEND
            },
            onCall = call,
        )
        Screen.PHONE -> PhoneScreen(onClose = home, onCall = call)
        Screen.LICENSES -> LicensesScreen(onClose = { screen.value = Screen.SETTINGS })
        // A fax opened in the inbox or on Home shows in the viewer; back returns to the list.
        Screen.INBOX -> {
            val fax = openFax.value
            if (fax != null) {
                BackHandler { openFax.value = null }
                val sender = FaxFileName.senderNumber(fax.name)
                FaxViewScreen(
                    c, fax, onBack = { openFax.value = null },
                    onEdit = { file -> toDraft(file, null, "", true) },
                    onReply = sender?.let { number -> { file -> draft.reset(context); toDraft(file, number, "", false) } },
                    onMail = { file -> mail(listOf(MailDocument(file, context.getString(R.string.mail_file_received_fax, sender ?: fax.name))), sender ?: fax.name, fax.modified) },
                )
            } else {
                InboxScreen(
                    c, faxList, onOpen = { openFax.value = it },
                    onForward = { file -> toDraft(file, null, "", false) },
                    // Asked before: a reply replaces the draft.
                    onReply = { file, number, name -> draft.reset(context); toDraft(file, number, name, false) },
                    onMail = mail,
                    draftHasContent = draftHasContent,
                )
            }
        }
        // Home, with the trial's last days and the ad banner of editions with ads below it.
        else -> Column {
            Box(Modifier.weight(1f)) {
                HomeScreen(
                    inbox = InboxLogic.entries(faxList.faxes.orEmpty(), faxList.seen, faxList.senderNames),
                    actions = HomeActions(
                        onSend = { screen.value = Screen.SEND },
                        onInbox = { screen.value = Screen.INBOX },
                        onSent = { screen.value = Screen.LOG },
                        onCalls = { screen.value = Screen.CALLS },
                        onRecipients = { screen.value = Screen.RECIPIENTS },
                        onSettings = { screen.value = Screen.SETTINGS },
                        onOpenFax = { fax -> faxList.markSeen(fax.name); openFax.value = fax; screen.value = Screen.INBOX },
                    ),
                )
            }
            TrialHintLine(onOpen = { screen.value = Screen.SETTINGS }, Modifier.padding(horizontal = 16.dp))
            AdBanner(onRemoveAds = { screen.value = Screen.SETTINGS })
        }
    }
    // Licence entry and the edition sheet can be asked for from any screen.
    LicenseDialogsHost()
    // A scan order of the paired PC starts the document scanner from any screen.
    ScanForPcHost()
    EditionSheetHost(onEnterKey = RequestLicenseEntry(LicenseInput))
}
