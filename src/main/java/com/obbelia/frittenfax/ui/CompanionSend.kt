/*
 * Lets the user send a fax draft either directly or through a paired PC, and shows a locked inbox
 * row when a PC is paired but the feature is not unlocked. SendRoutePicker reads the pairing flow
 * and the edition state and writes the chosen route into the shared SendDraft. PcProfilePicker
 * appears only while the draft's viaPc is set, and writes the chosen profile id and name back into
 * that same draft. CompanionInboxLocked runs the same pairing and edition checks but renders only
 * in the opposite case: paired, yet not allowed.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.companion.Companion
import com.obbelia.frittenfax.license.Feature
import com.obbelia.frittenfax.send.SendDraft

/**
 * Versandweg-Wahl: "Direkt ans Faxgerät" ↔ "über [PC-Name]". Erscheint nur bei
 * bestehender Kopplung. Ein gesetzter "über PC"-Weg springt auf Direkt zurück, sobald
 * die Kopplung oder die Freischaltung fehlt.
 */
@Composable
fun SendRoutePicker(draft: SendDraft, modifier: Modifier = Modifier) {
    val context = LocalContext.current.applicationContext
    // remember keeps one flow across recompositions, so collectAsState does not resubscribe on
    // each one. The initial null hides the picker until the first pairing value arrives.
    val pairing by remember { Companion.pairing(context) }.collectAsState(initial = null)
    val edition by editionState()
    val allows = edition.allows(Feature.BEGLEITER)

    // Ohne Kopplung oder Freischaltung fällt der Weg auf Direkt zurück.
    LaunchedEffect(pairing == null, allows) {
        if ((pairing == null || !allows) && draft.viaPc) draft.viaPc = false
    }
    // This early return comes after the LaunchedEffect, so the reset to direct still runs when
    // there is no pairing.
    val p = pairing ?: return
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.send_route_title), style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Direkt ist immer wählbar.
            FaxFilterChip(selected = !draft.viaPc, onClick = { draft.viaPc = false }) {
                Text(stringResource(R.string.send_route_direct))
            }
            // Ohne Freischaltung öffnet der Chip den Kauf-Dialog, statt den Weg zu setzen.
            FaxFilterChip(selected = draft.viaPc, onClick = {
                if (allows) draft.viaPc = true else EditionSheetRequests.show(Feature.BEGLEITER)
            }, pro = true) {
                Text(stringResource(
                    R.string.send_route_pc,
                    p.pcName.ifBlank { p.host },
                ))
            }
            FeatureHint(Feature.BEGLEITER)
        }
        if (draft.viaPc) {
            PcProfilePicker(draft)
            Text(
                stringResource(R.string.send_route_pc_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Faxprofil für den "über PC"-Weg wählen. Lädt die Profile des PCs; solange keine
 *  da sind, wird keine Auswahl angezeigt. */
@Composable
private fun PcProfilePicker(draft: SendDraft) {
    val context = LocalContext.current.applicationContext
    var profiles by remember { mutableStateOf<List<Companion.PcProfile>?>(null) }
    var expanded by remember { mutableStateOf(false) }
    // The Unit key loads the profiles once each time this picker enters composition. Switching the
    // route away and back to the PC triggers a fresh load.
    LaunchedEffect(Unit) { profiles = Companion.profiles(context) }
    // Null means the profiles have not arrived yet, and an empty list means the PC reported none.
    // In both cases nothing is shown.
    val list = profiles ?: return
    if (list.isEmpty()) return
    val standard = stringResource(R.string.send_route_pc_standard)

    Box(contentAlignment = Alignment.CenterStart) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Text(
                stringResource(
                    R.string.sp_choose,
                    draft.pcProfileName.ifBlank { standard },
                ) + "  ▾"
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text(standard) },
                onClick = {
                    expanded = false
                    draft.pcProfile = ""
                    draft.pcProfileName = ""
                },
            )
            for (pf in list) {
                DropdownMenuItem(
                    text = { Text(pf.name) },
                    onClick = {
                        expanded = false
                        draft.pcProfile = pf.id
                        draft.pcProfileName = pf.name
                    },
                )
            }
        }
    }
}

/** Eingang-Gatter für die PC-Quelle: bestehende Kopplung, aber ohne Freischaltung
 *  → sichtbare gesperrte Zeile mit Hinweis. */
@Composable
fun CompanionInboxLocked(modifier: Modifier = Modifier) {
    val context = LocalContext.current.applicationContext
    val pairing by remember { Companion.pairing(context) }.collectAsState(initial = null)
    val edition by editionState()
    // This is the inverse of the chip's gate: the row renders only when a pairing exists and the
    // feature is not allowed. Before the pairing flow emits, the null value keeps the row hidden.
    if (pairing == null || edition.allows(Feature.BEGLEITER)) return

    LockedLine(
        text = stringResource(R.string.inbox_pc_locked),
        feature = Feature.BEGLEITER,
        modifier = modifier,
    )
}
