/*
 * Compose UI for picking fax recipients from favorites, recent recipients or device contacts,
 * where each pick appends a number and name to a shared SendDraft. RecipientScreen loads a
 * RecipientBook from RecipientStore on the IO dispatcher, keeps it in state and hands it to the
 * tab bodies. Which rows show a check mark is worked out on each recomposition by parsing and
 * normalizing draft.number. Star taps and CSV import or export write through the store on IO, and
 * each star tap also refreshes shortcuts. The contacts tab asks for READ_CONTACTS first, then
 * loads and filters contacts locally.
 */
package com.obbelia.frittenfax.ui

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.updateShortcuts
import com.obbelia.frittenfax.data.ContactNumber
import com.obbelia.frittenfax.data.ContactsSource
import com.obbelia.frittenfax.data.Recipient
import com.obbelia.frittenfax.data.RecipientBook
import com.obbelia.frittenfax.data.RecipientStore
import com.obbelia.frittenfax.fax.FaxNumbers
import com.obbelia.frittenfax.send.SendDraft
import com.obbelia.frittenfax.ui.theme.FaxIcons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Recipient picker: favorites, recent recipients and device contacts. A pick
 * adds the number to [draft]; with [asTab] the screen is hosted as a tab and
 * [onPicked] fires after each pick.
 */
@Composable
fun RecipientScreen(
    draft: SendDraft,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    asTab: Boolean = false,
    onPicked: () -> Unit = {},
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // Remembered so every recomposition uses one store instance tied to this composition's
    // context.
    val store = remember { RecipientStore(context) }
    // Reload the book whenever the store reports a change.
    val storeChanges by RecipientStore.changes.collectAsState()
    // The book starts empty, so the lists briefly show their empty texts until the first load
    // finishes. The effect also runs on first composition, and each new storeChanges value cancels
    // any load still running and starts another.
    var book by remember { mutableStateOf(RecipientBook()) }
    LaunchedEffect(storeChanges) {
        book = withContext(Dispatchers.IO) { store.load() }
    }

    // rememberSaveable keeps the selected tab across configuration changes, while the message
    // below is plain remember and is lost on recreation.
    var tab by rememberSaveable { mutableStateOf(RecipientTab.FAVORITES) }
    // Transient CSV import/export result line; cleared when switching tabs.
    var message by remember { mutableStateOf<String?>(null) }

    // If parseRecipients returns null, the set is empty and no row is marked as chosen.
    val chosen =
        (FaxNumbers.parseRecipients(draft.number) ?: emptyList()).toSet()
    // Both sides are compared after FaxNumbers.normalize, so differently formatted spellings that
    // normalize to the same string still mark a row as chosen.
    fun isChosen(number: String) = FaxNumbers.normalize(number) in chosen

    // Favorites CSV import; the outcome is shown in the message line.
    val importLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            uri ?: return@rememberLauncherForActivityResult
            // Runs in the composition's scope, so leaving the screen cancels the job and the
            // message is never set.
            scope.launch {
                val count = withContext(Dispatchers.IO) { importCsv(context, store, uri) }
                // A negative count is the failure signal from importCsv; zero is still shown as a
                // successful import of nothing.
                message = if (count < 0) resources.getString(R.string.rec_import_failed)
                          else resources.getString(R.string.rec_import_done, count)
            }
        }
    // Favorites CSV export to the document the user creates.
    val exportLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri: Uri? ->
            uri ?: return@rememberLauncherForActivityResult
            scope.launch {
                val ok = withContext(Dispatchers.IO) { exportCsv(context, store, uri) }
                message = resources.getString(if (ok) R.string.rec_export_done else R.string.rec_export_failed)
            }
        }
    // Resolved here because stringResource is composable and cannot be called inside the onClick
    // lambda that launches the export.
    val exportFileName = stringResource(R.string.rec_export_file_name)

    Column(modifier = modifier.fillMaxSize().imePadding()) {
        // In tab mode a heading and LanguageToggle replace the top bar, so onClose is not used
        // then.
        if (asTab) {
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.nav_contacts),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f).semantics { heading() },
                )
                LanguageToggle()
            }
        } else {
            ScreenTopBar(stringResource(R.string.rec_title), onClose)
        }

        // The selected index is the enum ordinal, so tabs must be drawn in RecipientTab.entries
        // order for the highlight to line up.
        TabRow(selectedTabIndex = tab.ordinal) {
            RecipientTab.entries.forEach { t ->
                Tab(
                    selected = tab == t,
                    onClick = { tab = t; message = null },
                    text = { Text(stringResource(t.title)) },
                )
            }
        }

        message?.let { Text(it, color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(16.dp)) }

        when (tab) {
            RecipientTab.FAVORITES -> {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The picker accepts any text type and generic binary files, so a CSV whose
                    // provider reports a generic type can still be chosen.
                    FilledTonalButton(
                        onClick = { importLauncher.launch(arrayOf("text/*", "application/octet-stream")) },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(stringResource(R.string.rec_import))
                    }
                    // Disabled while there are no favorites, so an empty CSV is never exported.
                    FilledTonalButton(
                        onClick = { exportLauncher.launch(exportFileName) },
                        modifier = Modifier.weight(1f),
                        enabled = book.favorites().isNotEmpty(),
                    ) {
                        Text(stringResource(R.string.rec_export))
                    }
                }
                // A pick only adds to the draft. onPicked fires only when hosted as a tab. A star
                // tap toggles the favorite on IO, then refreshes shortcuts.
                RecipientList(
                    list = book.favorites(),
                    emptyText = R.string.rec_empty_favorites,
                    isChosen = ::isChosen,
                    onPick = { r ->
                        draft.addRecipient(r.number, r.name)
                        if (asTab) onPicked()
                    },
                    onStar = { r -> scope.launch(Dispatchers.IO) { store.toggleFavorite(r); updateShortcuts(context) } },
                )
            }
            RecipientTab.RECENT -> {
                RecipientList(
                    list = book.recent(),
                    emptyText = R.string.rec_empty_recent,
                    isChosen = ::isChosen,
                    onPick = { r ->
                        draft.addRecipient(r.number, r.name)
                        if (asTab) onPicked()
                    },
                    onStar = { r -> scope.launch(Dispatchers.IO) { store.toggleFavorite(r); updateShortcuts(context) } },
                )
            }
            // When not hosted as a tab, ContactsTab gets null, so its onPicked?.invoke() does
            // nothing. Contacts are not Recipient objects, so starring goes through
            // toggleFavoriteNumber with the raw number and name.
            RecipientTab.CONTACTS -> ContactsTab(
                book = book,
                isChosen = ::isChosen,
                draft = draft,
                onPicked = if (asTab) onPicked else null,
                onStar = { number, name -> scope.launch(Dispatchers.IO) { store.toggleFavoriteNumber(number, name); updateShortcuts(context) } },
            )
        }
    }
}

/**
 * An empty list shows the given text and returns before any LazyColumn is built. Rows are keyed by
 * number, so numbers must be unique within the list, because LazyColumn rejects duplicate keys.
 */
@Composable
private fun RecipientList(
    list: List<Recipient>,
    emptyText: Int,
    isChosen: (String) -> Boolean,
    onPick: (Recipient) -> Unit,
    onStar: (Recipient) -> Unit,
) {
    if (list.isEmpty()) {
        Text(stringResource(emptyText), modifier = Modifier.padding(24.dp)); return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        items(list, key = { it.number }) { r ->
            RecipientRow(
                title = r.name,
                subtitle = r.number,
                chosen = isChosen(r.number),
                favorite = r.favorite,
                onClick = { onPick(r) },
                onStar = { onStar(r) },
            )
        }
    }
}

@Composable
private fun ContactsTab(
    book: RecipientBook,
    isChosen: (String) -> Boolean,
    draft: SendDraft,
    onPicked: (() -> Unit)?,
    onStar: (number: String, name: String) -> Unit,
) {
    val context = LocalContext.current
    // Seeded from the current permission state and afterwards changed only by the permission
    // dialog's result.
    var allowed by remember { mutableStateOf(ContactsSource.hasPermission(context)) }
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it }
    // null means not loaded yet and drives the spinner below; an empty list means loaded with no
    // contacts.
    var contacts by remember { mutableStateOf<List<ContactNumber>?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var showAll by rememberSaveable { mutableStateOf(false) }

    // Contacts are read off the main thread once access is granted; null means not loaded.
    LaunchedEffect(allowed) {
        // Keyed on allowed, so a grant triggers the load and a revoked state resets the list to
        // null.
        contacts = if (allowed) withContext(Dispatchers.IO) { ContactsSource.load(context) } else null
    }

    // Without permission only the explanation and the grant button are shown, and the rest of the
    // tab is skipped.
    if (!allowed) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.rec_contacts_permission))
            Button(onClick = { permissionLauncher.launch(Manifest.permission.READ_CONTACTS) }) {
                Text(stringResource(R.string.rec_grant))
            }
        }
        return
    }

    val list = contacts
    if (list == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            label = { Text(stringResource(R.string.rec_search)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            singleLine = true,
        )
        // The whole row toggles showAll, and the checkbox sets it directly, so both paths stay in
        // sync.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable { showAll = !showAll },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = showAll, onCheckedChange = { showAll = it })
            Text(
                stringResource(R.string.rec_show_all),
                Modifier.padding(start = 12.dp),
            )
        }
        // Computed over the unfiltered list, so the no-fax hint depends on the contact data alone
        // and not on the search query.
        val hasFax = list.any { it.isFax }
        // Fax numbers only unless "show all"; the query matches name (any case) or number.
        val filtered = list.filter { (showAll || it.isFax) &&
            (query.isBlank() || it.name.contains(query, ignoreCase = true) || it.number.contains(query)) }
        // For example, with three contacts and none marked as fax, the fax-only filter leaves
        // nothing, so this hint explains the empty list. It also appears when showAll is off even
        // if the query alone would match nothing.
        if (!showAll && !hasFax) {
            Text(stringResource(R.string.rec_no_fax_contacts), modifier = Modifier.padding(16.dp))
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // The key joins name and number, so two contacts with the same name and number would
            // collide. The favorite flag compares raw number strings, not normalized ones, unlike
            // isChosen.
            items(filtered, key = { it.name + "|" + it.number }) { c ->
                RecipientRow(
                    title = c.name,
                    subtitle = c.number,
                    chosen = isChosen(c.number),
                    favorite = book.favorites().any { it.number == c.number },
                    onClick = {
                        draft.addRecipient(c.number, c.name)
                        onPicked?.invoke()
                    },
                    onStar = { onStar(c.number, c.name) },
                )
            }
        }
    }
}

@Composable
internal fun RecipientRow(
    title: String,
    subtitle: String,
    chosen: Boolean,
    favorite: Boolean,
    onClick: () -> Unit,
    onStar: () -> Unit,
) {
    // Resolved outside the semantics block because stringResource is composable and cannot run
    // inside that lambda.
    val starLabel = stringResource(if (favorite) R.string.rec_unfavorite else R.string.rec_favorite)
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = if (subtitle.isNotBlank()) { { Text(subtitle) } } else null,
        leadingContent = if (chosen) {
            { Icon(Icons.Filled.Check, contentDescription = stringResource(R.string.cd_selected)) }
        } else null,
        // Named explicitly so the star button reads as its action.
        trailingContent = {
            IconButton(onClick = onStar, modifier = Modifier.semantics { contentDescription = starLabel }) {
                // The icon's own description is null because the surrounding IconButton already
                // carries starLabel, so the label is not read twice.
                FaxIcon(
                    if (favorite) FaxIcons.star else FaxIcons.starBorder,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        },
    )
}

/**
 * Imports favorites from the CSV at [uri]. Returns the count imported; -1
 * signals a failure so the UI can show it.
 */
private fun importCsv(context: Context, store: RecipientStore, uri: Uri): Int {
    // The whole document is read into memory as UTF-8. A null stream gives empty text, which is
    // still passed to importFavoritesFromCsv, and any exception, including one thrown by the
    // store, becomes -1.
    return try {
        val text = context.contentResolver.openInputStream(uri)
            ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        var imported = 0
        // The count is written inside the update lambda and read only after update returns.
        store.update { book ->
            imported = book.importFavoritesFromCsv(text)
        }
        imported
    } catch (_: Exception) {
        -1
    }
}

/** Writes the favorites as CSV with the localized header; false on failure. */
private fun exportCsv(context: Context, store: RecipientStore, uri: Uri): Boolean {
    return try {
        // Exports from a fresh load of the store rather than the screen's book state, so the file
        // reflects what is stored.
        val book = store.load()
        // Localized header; the output starts with a UTF-8 BOM.
        val header = context.getString(R.string.rec_csv_header)
        val csv = book.favoritesToCsv(header)
        // Returns true only when an output stream was opened and written; a null stream yields
        // false, as does any exception.
        context.contentResolver.openOutputStream(uri)?.use { it.write(("\uFEFF$csv").toByteArray(Charsets.UTF_8)) } != null
    } catch (_: Exception) { false }
}
