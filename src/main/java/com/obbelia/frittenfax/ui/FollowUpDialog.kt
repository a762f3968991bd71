/*
 * Shows a dialog for scheduling a follow-up on an inbox entry. It offers preset reminder times,
 * one button per preset, and a custom button that opens a date picker followed by a time picker.
 * Every save path reports the chosen timestamp, the trimmed note and the entry title through
 * onSave. The note lives in remembered state: the text field writes it, and the preset and custom
 * paths read it only when a button is clicked or a time is confirmed. If a follow-up already
 * exists, the dialog shows its due time and a done button that calls onDone.
 */
package com.obbelia.frittenfax.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.FollowUp
import com.obbelia.frittenfax.data.InboxEntry

import java.util.Calendar

/**
 * Today at 17:00 (only if at least 30 minutes away), tomorrow / in 3 days / next Monday
 * (each at 09:00), or a custom date+time.
 */
@Composable
fun FollowUpDialog(
    entry: InboxEntry,
    existing: FollowUp?,
    onSave: (Long, String, String) -> Unit, // triggerAt, note, title
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The title is shown as the heading and is also passed as the third argument of onSave.
    val title = entry.title()
    // Note as observable state, prefilled from an existing follow-up.
    val note = remember { mutableStateOf(existing?.note ?: "") }

    // The current time is read on each composition rather than remembered, so the preset list is
    // rebuilt on every recomposition.
    val now = System.currentTimeMillis()
    val presets = buildList {
        // The today preset appears only if 17:00 today is more than 30 minutes away. At 16:40,
        // 17:00 is 20 minutes ahead, so the preset is left out. At 16:29 it is 31 minutes ahead,
        // so it is shown.
        if (at(0, 17) > now + 30L * 60_000L) add(R.string.fu_today to at(0, 17))
        add(R.string.fu_tomorrow to at(1, 9))
        add(R.string.fu_3days to at(3, 9))
        add(R.string.fu_next_week to nextMonday())
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (existing != null) {
                // The confirm slot stays empty for a new follow-up, so a new one can only be saved
                // through a preset or the custom picker.
                TextButton(onClick = onDone) { Text(stringResource(R.string.fu_done)) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.fu_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                if (existing != null) {
                    Text(
                        stringResource(R.string.fu_card, formatFaxDate(context, existing.remindAt)),
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Text(
                    stringResource(R.string.fu_hint),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Each pair holds a label resource and its timestamp, and the button text adds the
                // formatted moment so the user sees the exact due time.
                presets.forEach { (labelRes, ts) ->
                    OutlinedButton(
                        onClick = { onSave(ts, noteText(note).trim(), title) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(labelRes) + " · " + formatFaxDate(context, ts)) }
                }
                OutlinedButton(
                    onClick = { pickCustom(context, existing, onSave, title, note) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.fu_custom)) }

                OutlinedTextField(
                    value = noteText(note),
                    onValueChange = { note.value = it.take(200) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(stringResource(R.string.fu_note_hint)) },
                )
            }
        },
    )
}

private fun noteText(s: MutableState<String>): String = s.value

/** Timestamp [addDays] days from today at the given hour:00. */
private fun at(addDays: Int, hour: Int): Long =
    Calendar.getInstance().apply {
        // Calendar.add carries the change into month and year, so adding 1 day to December 31
        // gives January 1 of the next year.
        add(Calendar.DAY_OF_YEAR, addDays)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

/** Next Monday (never today) at 09:00. */
private fun nextMonday(): Long {
    val today = Calendar.getInstance()
    // days from today to that next Monday
    var days = 1
    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and the expression wraps today plus days
    // back into that range. From Sunday (1), days=1 gives 1%7+1=2, which is Monday, so the result
    // is tomorrow. From Monday (2), the loop stops only at days=7, where 8%7+1=2, so the result is
    // a full week later.
    while ((today.get(Calendar.DAY_OF_WEEK) + days - 1) % 7 + 1 != Calendar.MONDAY) days++
    return at(days, 9)
}

private fun pickCustom(
    context: Context,
    existing: FollowUp?,
    onSave: (Long, String, String) -> Unit,
    title: String,
    note: MutableState<String>,
) {
    // The picker opens on the existing due time, or on tomorrow at 09:00 when there is none.
    // The note is read when the time is confirmed, so edits made while the pickers were open are
    // kept.
    pickDateTime(context, existing?.remindAt ?: at(1, 9)) { onSave(it, noteText(note).trim(), title) }
}

/** Asks for a date, then a time (both starting at [initial]), and hands the moment to [onPicked]. */
fun pickDateTime(context: Context, initial: Long, onPicked: (Long) -> Unit) {
    // This calendar is used only to seed the starting year, month, day, hour and minute of the
    // pickers.
    val base = Calendar.getInstance().apply { timeInMillis = initial }
    // minDate is set to one second before now, which keeps today selectable and disables earlier
    // days.
    DatePickerDialog(
        context,
        { _, year, month, day ->
            TimePickerDialog(
                context,
                { _, hour, minute ->
                    val cal = Calendar.getInstance().apply {
                        set(year, month, day, hour, minute, 0)
                        set(Calendar.MILLISECOND, 0)
                    }
                    // Seconds and milliseconds are zeroed, so the result falls on a whole minute
                    // in the default time zone. The month is passed through unchanged, because
                    // both the picker and Calendar count months from 0.
                    onPicked(cal.timeInMillis)
                },
                base.get(Calendar.HOUR_OF_DAY),
                base.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(context),
            ).show()
        },
        base.get(Calendar.YEAR),
        base.get(Calendar.MONTH),
        base.get(Calendar.DAY_OF_MONTH),
    ).apply { datePicker.minDate = System.currentTimeMillis() - 1000L }.show()
}
