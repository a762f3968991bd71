/*
 * Two Compose dialogs for fax templates: one loads the stored templates and lets the user pick or
 * delete one, the other stores the current draft as a template under a name the user types. Both
 * run FaxTemplates calls on Dispatchers.IO inside a coroutine scope tied to the composition, then
 * write results back into Compose state, which triggers recomposition. In the picker, deletion
 * goes through a second confirmation dialog shown while a template is pending, and the list is
 * reloaded right after the delete so the rows match storage.
 */
package com.obbelia.frittenfax.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.FaxTemplate
import com.obbelia.frittenfax.data.FaxTemplates
import com.obbelia.frittenfax.send.DraftDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lists the saved templates; tapping one picks it, the second button of a row asks to delete it. */
@Composable
fun TemplatePickerDialog(onPick: (FaxTemplate) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means still loading, which is kept apart from an empty list: the when below shows a
    // spinner for null and the empty message for an empty list.
    var items by remember { mutableStateOf<List<FaxTemplate>?>(null) }
    // Holds the template awaiting delete confirmation; while it is non-null the second dialog
    // below is composed.
    var toDelete by remember { mutableStateOf<FaxTemplate?>(null) }

    // Keyed on Unit, so the list loads once when the dialog enters composition rather than on
    // every recomposition.
    LaunchedEffect(Unit) { items = withContext(Dispatchers.IO) { FaxTemplates.list(context) } }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("") } },
        title = { Text(stringResource(R.string.tpl_hint)) },
        text = {
            val list = items
            when {
                list == null -> CircularProgressIndicator()
                list.isEmpty() -> Text(stringResource(R.string.tpl_empty))
                else -> Column(
                    modifier = Modifier.widthIn(max = 420.dp).verticalScroll(rememberScrollState()),
                ) {
                    Text(stringResource(R.string.tpl_hint),
                         color = MaterialTheme.colorScheme.onSurfaceVariant,
                         style = MaterialTheme.typography.bodySmall)
                    list.forEach { tpl ->
                        Row(Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = { onPick(tpl) }, modifier = Modifier.weight(1f)) {
                                Column(Modifier.fillMaxWidth()) {
                                    Text(tpl.name,
                                         fontWeight = FontWeight.Medium,
                                         maxLines = 2,
                                         overflow = TextOverflow.Ellipsis)
                                    // The page count is passed twice: once to choose the plural
                                    // form and once as the format argument, so 3 pages picks the
                                    // plural form and fills in 3.
                                    Text(pluralStringResource(R.plurals.doc_pages, tpl.pages, tpl.pages),
                                         style = MaterialTheme.typography.bodySmall)
                                }
                            }
                            // Only marks the template as pending; nothing is removed until the
                            // confirmation dialog's button is pressed.
                            TextButton(onClick = { toDelete = tpl }) { Text("") }
                        }
                    }
                }
            }
        },
    )

    // Composed after the picker, so the confirmation appears above it while a template is pending.
    toDelete?.let { tpl ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text(stringResource(R.string.tpl_delete_q, tpl.name)) },
            confirmButton = {
                TextButton(onClick = {
                    toDelete = null
                    scope.launch {
                        // Delete and list run in one IO block, so the reloaded list already
                        // reflects the removal; the result is assigned back to items on the
                        // scope's own context.
                        items = withContext(Dispatchers.IO) {
                            FaxTemplates.delete(context, tpl.id)
                            FaxTemplates.list(context)
                        }
                    }
                }) { Text("") }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("") } },
        )
    }
}

/** Saves [doc] as a reusable template under a name the user enters. */
@Composable
fun SaveTemplateDialog(doc: DraftDocument, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The default name drops the last extension, so "report.pdf" becomes "report"; a name with no
    // dot is kept whole, because substringBeforeLast returns the whole string when the delimiter
    // is missing.
    var name by remember { mutableStateOf(doc.name.substringBeforeLast('.')) }
    // Resolved during composition because stringResource is composable and cannot be called from
    // inside the coroutine below.
    val saved = stringResource(R.string.tpl_saved)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.tpl_save_hint),
                     style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(80) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("") },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            Button(
                enabled = name.isNotBlank(),
                onClick = {
                    scope.launch {
                        withContext(Dispatchers.IO) {
                            FaxTemplates.save(context, doc.file, name, doc.isPdf, doc.pages)
                        }
                        // This runs only after withContext returns, so the toast and the dismissal
                        // follow a finished save; if save throws, neither of them happens.
                        Toast.makeText(context, saved, Toast.LENGTH_SHORT).show()
                        onDismiss()
                    }
                },
            ) { Text("") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("") } },
    )
}
