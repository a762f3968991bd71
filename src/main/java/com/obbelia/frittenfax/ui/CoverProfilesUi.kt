/*
 * Lets the user manage cover-sheet profiles and pick one to use. CoverProfilesSection keeps a
 * state copy of CoverProfiles.list and re-reads it after every delete or save. It drives a single
 * edit dialog through the nullable editing state. CoverProfilePicker reads the list once and
 * reports the chosen ID through onSelect, with "" meaning the standard entry. It resets that
 * choice when allows(Feature.PROFILE) turns false, the same editionState check that gates new
 * profiles.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.CoverProfile
import com.obbelia.frittenfax.data.CoverProfiles
import com.obbelia.frittenfax.license.Feature

/**
 * Deckblatt-Profile: Bearbeitung und Auswahl-Dropdown.
 * Neue Profile lassen sich nur mit freigeschaltetem Feature anlegen; sonst erscheint der Hinweis.
 */
@Composable
fun CoverProfilesSection() {
    val context = LocalContext.current
    // The list does not follow storage on its own. It changes on screen only through the
    // reassignments after delete and save below.
    var profiles by remember { mutableStateOf(CoverProfiles.list(context)) }
    // A null value hides the dialog and any profile opens it. A new profile starts with all four
    // strings empty, and its blank id is what switches the dialog title to cp_new.
    var editing by remember { mutableStateOf<CoverProfile?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.cp_title), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(R.string.cp_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        profiles.forEach { p ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    p.name.ifBlank { "–" },
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { editing = p }) { Text(stringResource(R.string.cp_edit)) }
                // Deletes at once without confirmation, then re-reads the list so the row
                // disappears.
                TextButton(onClick = {
                    CoverProfiles.delete(context, p.id)
                    profiles = CoverProfiles.list(context)
                }) { Text(stringResource(R.string.cp_delete)) }
            }
        }

        // Only the new-profile button is disabled by this. Edit and delete on existing rows stay
        // usable when it is false.
        val canEdit = editionState().value.allows(Feature.PROFILE)
        OutlinedButton(
            onClick = { editing = CoverProfile("", "", "", "") },
            modifier = Modifier.fillMaxWidth(),
            enabled = canEdit,
        ) {
            Text(stringResource(R.string.cp_new))
        }
        if (!canEdit) LockedLine(stringResource(R.string.cover_profiles_locked), Feature.PROFILE)
        editing?.let { e ->
            var name by remember(e) { mutableStateOf(e.name) }
            var company by remember(e) { mutableStateOf(e.company) }
            var footer by remember(e) { mutableStateOf(e.footer) }
            // Edits are written only by the save button, which needs a non-blank name. Dismissing
            // or cancelling drops them.
            AlertDialog(
                onDismissRequest = { editing = null },
                confirmButton = {
                    Button(
                        enabled = name.isNotBlank(),
                        onClick = {
                            CoverProfiles.save(
                                context,
                                e.copy(name = name, company = company, footer = footer),
                            )
                            profiles = CoverProfiles.list(context)
                            editing = null
                        },
                    ) { Text(stringResource(R.string.btn_save)) }
                },
                dismissButton = { TextButton(onClick = { editing = null }) { Text(stringResource(R.string.btn_cancel)) } },
                title = { Text(stringResource(if (e.id.isBlank()) R.string.cp_new else R.string.cp_edit)) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // take(40) cuts long input, so pasting 50 characters keeps only the first
                        // 40. Company and footer are cut at 300 characters the same way.
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it.take(40) },
                            label = { Text(stringResource(R.string.cp_name)) },
                            supportingText = { Text(stringResource(R.string.cp_name_hint)) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = company,
                            onValueChange = { company = it.take(300) },
                            label = { Text(stringResource(R.string.cp_company)) },
                            modifier = Modifier.fillMaxWidth(),
                            minLines = 3,
                        )
                        OutlinedTextField(
                            value = footer,
                            onValueChange = { footer = it.take(300) },
                            label = { Text(stringResource(R.string.cp_footer)) },
                            modifier = Modifier.fillMaxWidth(),
                            minLines = 2,
                        )
                    }
                },
            )
        }
    }
}

/** Profil-Auswahl: "" = Standard, sonst eine Profil-ID. Unsichtbar ohne Profile. */
@Composable
fun CoverProfilePicker(selected: String, onSelect: (String) -> Unit) {
    val context = LocalContext.current
    // Read once while the picker stays composed. Profiles saved or deleted in the meantime appear
    // only after the picker re-enters composition.
    val profiles = remember { CoverProfiles.list(context) }
    val canUse = editionState().value.allows(Feature.PROFILE)
    // Lizenz weg → Auswahl auf "Standard" zurücksetzen (nicht stillschweigend weiter profilieren).
    LaunchedEffect(canUse, selected) { if (!canUse && selected.isNotEmpty()) onSelect("") }
    // Placed after the LaunchedEffect so the reset above still runs while nothing is shown.
    if (profiles.isEmpty() || !canUse) return // ohne Profile oder Freischaltung nichts zu wählen
    var open by remember { mutableStateOf(false) }
    // A selected ID with no matching profile shows the standard label, but selected itself is not
    // changed here.
    val cur = profiles.firstOrNull { it.id == selected }?.name ?: stringResource(R.string.cp_standard)
    Box {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.cp_choose, cur) + "  ▾")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The standard entry comes first and sends "", which matches the picker's meaning of
            // "" as the standard.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.cp_standard)) },
                onClick = { open = false; onSelect("") },
            )
            profiles.forEach { p ->
                DropdownMenuItem(
                    text = { Text(p.name) },
                    onClick = { open = false; onSelect(p.id) },
                )
            }
        }
    }
}
