/*
 * A Compose screen that lets the user pick a phone number from one of three sources and start a
 * fax or a call to it. CallsScreen holds the chosen source, the fax-only toggle and a reload
 * counter, and passes them to CallList, BoxContacts or PhoneContacts. The two box sources re-run
 * their loader whenever the counter changes, while phone contacts load once the contacts
 * permission is granted. Each source shows an error, a spinner while its list is still null, or
 * rows whose buttons pass number and name to onFaxTo or onCall. The helpers at the end build box
 * error texts, wrap a Tr064Client so that a pin it learns is stored per host, and reformat box
 * dates.
 */
package com.obbelia.frittenfax.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.BoxPinStore
import com.obbelia.frittenfax.data.ContactsSource
import com.obbelia.frittenfax.data.UserTextException
import com.obbelia.frittenfax.fritzbox.CallEntry
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import com.obbelia.frittenfax.fritzbox.Tr064Client
import com.obbelia.frittenfax.phone.LocalNetworkAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Date format of the Fritz!Box call list. */
private val BOX_DATE = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm", Locale.ROOT)

/**
 * Call history — three sources picked from a dropdown: the Fritz!Box call list
 * (default), the box's phonebooks, and the phone's own contacts
 * (READ_CONTACTS, on demand).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallsScreen(
    onClose: () -> Unit,
    onFaxTo: (number: String, name: String) -> Unit,
    modifier: Modifier = Modifier,
    /** Null shows no call buttons at all. */
    onCall: ((number: String, name: String) -> Unit)? = null,
) {
    // The application context is what gets passed to the loaders and captured by their effects,
    // rather than the composition's own context.
    val context = LocalContext.current.applicationContext
    // Source and fax-only are kept across recreation by rememberSaveable, while menuOpen and
    // reload are plain remember, so after recreation the menu is closed and the counter starts
    // again at 0.
    var source by rememberSaveable { mutableStateOf(CallsSource.CALLS) }
    var menuOpen by remember { mutableStateOf(false) }
    var faxOnly by rememberSaveable { mutableStateOf(false) }
    // Only changes of this counter matter: each increment, say 0 to 1, is a new key for the
    // LaunchedEffect in CallList and BoxContacts, which cancels any running load and starts a new
    // one.
    var reload by remember { mutableIntStateOf(0) }

    Column(
        modifier = modifier.fillMaxSize(),
    ) {
        ScreenTopBar(stringResource(R.string.calls_title), onClose)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                OutlinedButton(
                    onClick = { menuOpen = true },
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) { Text(stringResource(source.label) + "  ▾", maxLines = 1) }
                // Lists every CallsSource entry in declaration order and marks the current one
                // with a check; picking an entry also closes the menu.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    CallsSource.entries.forEach { s ->
                        DropdownMenuItem(
                            text = { Text(stringResource(s.label)) },
                            onClick = { source = s; menuOpen = false },
                            trailingIcon = if (s == source) ({ Text("✓") }) else null,
                        )
                    }
                }
            }
            FaxFilterChip(
                selected = faxOnly,
                onClick = { faxOnly = !faxOnly },
                label = { Text(stringResource(R.string.calls_fax_only)) },
            )
            // The weighted spacer takes the free width, pushing the reload button to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // Phone contacts get no reload button because PhoneContacts takes no reload value and
            // only reloads when the permission state changes.
            if (source != CallsSource.PHONE) {
                TextButton(onClick = { reload++ }) { Text("↻") }
            }
        }

        // Switching source takes the previous list out of composition together with its remembered
        // state, so returning to a source loads it again from scratch.
        when (source) {
            CallsSource.CALLS -> CallList(context, reload, faxOnly, onFaxTo, onCall)
            CallsSource.BOX_CONTACTS -> BoxContacts(context, reload, faxOnly, onFaxTo, onCall)
            CallsSource.PHONE -> PhoneContacts(context, faxOnly, onFaxTo, onCall)
        }
    }
}

@Composable
private fun CallList(
    context: Context,
    reload: Int,
    faxOnly: Boolean,
    onFaxTo: (String, String) -> Unit,
    onCall: ((String, String) -> Unit)?,
) {
    var calls by remember { mutableStateOf<List<CallEntry>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Resolved during composition, before loading starts: when LocalNetworkAccess.missing is true,
    // the local network hint replaces the general call list error.
    val errorText = stringResource(
        if (LocalNetworkAccess.missing(context)) R.string.local_network_hint
        else R.string.calls_error,
    )
    // Clearing both values first makes a reload show the spinner again and drop any earlier error.
    LaunchedEffect(reload) {
        calls = null
        error = null
        loadCallList(context)
            .onSuccess { calls = it }
            .onFailure { error = boxErrorText(context, errorText, it) }
    }
    // When calls are possible, the hint sits above every state, including the error and the
    // spinner.
    if (onCall != null) IconHint()
    // The error is checked first because a failed load leaves calls null, which would otherwise
    // show the spinner forever.
    when {
        error != null ->
            Text(
                error!!,
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.error,
            )

        calls == null ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }

        else -> {
            // The fax-only filter runs on the loaded list at composition, so toggling it never
            // fetches the call list again.
            val shown = calls!!.filter { !faxOnly || it.isFaxDevice }
            if (shown.isEmpty()) {
                Text(stringResource(R.string.calls_empty), modifier = Modifier.padding(16.dp))
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The key joins the entry's id and date, so rows keep their identity across
                    // recomposition as long as that pair is unique in the list.
                    items(shown, key = { it.id + it.date }) { entry ->
                        CallRowItem(entry, context, onFaxTo, onCall)
                    }
                }
            }
        }
    }
}

@Composable
private fun BoxContacts(
    context: Context,
    reload: Int,
    faxOnly: Boolean,
    onFaxTo: (String, String) -> Unit,
    onCall: ((String, String) -> Unit)?,
) {
    var rows by remember { mutableStateOf<List<ContactRow>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val errorText = stringResource(
        if (LocalNetworkAccess.missing(context)) R.string.local_network_hint
        else R.string.calls_box_contacts_error,
    )
    // Labels are resolved here because stringResource can only be called from composable code, not
    // inside the effect's coroutine.
    val typeLabels = mapOf(
        "home" to stringResource(R.string.calls_type_home),
        "mobile" to stringResource(R.string.calls_type_mobile),
        "work" to stringResource(R.string.calls_type_work),
        "fax" to stringResource(R.string.calls_type_fax),
    )
    val other = stringResource(R.string.calls_type_other)
    // Same reload rule as the call list: the rows are cleared, then rebuilt from the loader's
    // result or replaced by an error text.
    LaunchedEffect(reload) {
        rows = null
        error = null
        loadBoxContacts(context)
            .onSuccess { list ->
                rows = list.map { c ->
                    ContactRow(
                        name = c.name,
                        number = c.number,
                        type = if (c.isFax) typeLabels.getValue("fax")
                        else typeLabels[c.type.lowercase()] ?: other,
                        isFax = c.isFax,
                    )
                }
            }
            .onFailure { error = boxErrorText(context, errorText, it) }
    }
    when {
        error != null ->
            Text(
                error!!,
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.error,
            )

        rows == null ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }

        else -> ContactList(rows!!, faxOnly, onFaxTo, onCall)
    }
}

@Composable
private fun PhoneContacts(
    context: Context,
    faxOnly: Boolean,
    onFaxTo: (String, String) -> Unit,
    onCall: ((String, String) -> Unit)?,
) {
    // Reads the current permission once when this source is entered; after that the launcher
    // callback sets it to the user's answer.
    var allowed by remember { mutableStateOf(ContactsSource.hasPermission(context)) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { allowed = it }

    // Loaded once permission is available; the name filter works on this
    // list in ContactList without querying the phonebook again.
    var rows by remember { mutableStateOf<List<ContactRow>?>(null) }
    // Keyed on allowed: a denial sets rows to null, and a grant loads the phonebook on the IO
    // dispatcher while the spinner shows.
    LaunchedEffect(allowed) {
        rows = if (!allowed) null
        else withContext(Dispatchers.IO) { loadPhoneContacts(context) }
    }

    if (!allowed) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.rec_contacts_permission))
            Button(onClick = { launcher.launch(Manifest.permission.READ_CONTACTS) }) {
                Text(stringResource(R.string.rec_contacts_grant))
            }
        }
    } else {
        // Binding rows to a local value allows a smart cast, so no non-null assertion is needed
        // here.
        when (val list = rows) {
            null ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }

            else -> ContactList(list, faxOnly, onFaxTo, onCall)
        }
    }
}

/** Fax and, when [onCall] is set, call buttons for one contact. */
@Composable
internal fun FaxAndCallButtons(
    number: String,
    name: String,
    onFaxTo: (String, String) -> Unit,
    onCall: ((String, String) -> Unit)?,
) {
    Row {
        IconButton(onClick = { onFaxTo(number, name) }) {
            PrintIcon()
        }
        if (onCall != null) {
            // The call button shows a text label, while the fax button shows the print icon.
            IconButton(onClick = { onCall(number, name) }) { Text(stringResource(R.string.calls_call)) }
        }
    }
}

@Composable
private fun IconHint() {
    Text(
        text = stringResource(R.string.calls_tap_to_call),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Name/number substring filter + list for the contact sources. */
@Composable
private fun ContactList(
    rows: List<ContactRow>,
    faxOnly: Boolean,
    onFaxTo: (String, String) -> Unit,
    onCall: ((String, String) -> Unit)?,
) {
    // The filter text survives recreation, but it is tied to this ContactList instance, so
    // switching source starts with an empty filter.
    var filter by rememberSaveable { mutableStateOf("") }
    val trimmed = filter.trim()
    // Numbers are compared as digits only: the filter "+49 30" gives "4930", which matches a
    // number written "(+49) 30 1234" because its digits "49301234" contain it. A filter with no
    // digits, such as "Anna", matches names only, ignoring case.
    val digits = trimmed.filter(Char::isDigit)
    val shown = rows.filter { c ->
        (!faxOnly || c.isFax) &&
            (trimmed.isEmpty() ||
                c.name.contains(trimmed, ignoreCase = true) ||
                (digits.isNotEmpty() && c.number.filter(Char::isDigit).contains(digits)))
    }
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        OutlinedTextField(
            value = filter,
            onValueChange = { filter = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            label = { Text(stringResource(R.string.calls_filter)) },
            singleLine = true,
        )
        if (onCall != null) IconHint()
        if (shown.isEmpty()) {
            Text(
                stringResource(R.string.calls_contacts_empty),
                modifier = Modifier.padding(16.dp),
            )
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The index is part of the key so that two rows with the same name and number
                // still get distinct keys, since LazyColumn does not accept duplicate keys.
                itemsIndexed(
                    shown,
                    key = { index, c -> "$index|${c.name}|${c.number}" },
                ) { _, c ->
                    ContactRowItem(c, onFaxTo, onCall)
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------

/** The general [error] text with the cause's text on its own line; certificate
 *  and TLS errors show only their own text. */
private fun boxErrorText(context: Context, error: String, cause: Throwable): String =
    when (cause) {
        is UserTextException ->
            if (cause.resId == R.string.calls_err_cert ||
                cause.resId == R.string.calls_err_tls
            ) {
                // For certificate and TLS errors, only the cause's own text is shown, without the
                // general message or the local network hint.
                errorText(context, cause)
            } else {
                "$error\n${errorText(context, cause)}"
            }

        else -> "$error\n${errorText(context, cause)}"
    }

/** Runs [call] with a client using the stored pin for [creds]' host, then
 *  stores any pin the client learned. */
fun <T> withBoxClient(context: Context, creds: FritzCredentials, call: (Tr064Client) -> T): T {
    // Pins are stored per creds.host, and the stored pin is loaded before the client is built so
    // the client starts with it.
    val store = BoxPinStore(context)
    val client = Tr064Client(creds, store.load(creds.host))
    // If call throws, the exception propagates to the caller, and a pin learned during that call
    // is not saved.
    val result = call(client)
    // Only a non-null learnedPin is written, so a call that learns nothing leaves the stored pin
    // for the host unchanged.
    client.learnedPin?.let { store.save(creds.host, it) }
    return result
}

/** Formats a Fritz!Box date (local time); returns [raw] unchanged if it can't be parsed. */
fun formatBoxDate(context: Context, raw: String): String =
    runCatching {
        // The trimmed text is parsed with BOX_DATE, two-digit day, month and year followed by
        // hours and minutes, read in the device's default zone and turned into epoch milliseconds
        // for formatDayTime. Any parse failure, for example a value that also carries seconds,
        // returns raw unchanged instead.
        formatDayTime(
            context,
            LocalDateTime.parse(raw.trim(), BOX_DATE)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
        )
    }.getOrDefault(raw)
