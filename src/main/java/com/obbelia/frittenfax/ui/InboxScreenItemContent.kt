/*
 * Builds the per-index renderer for a lazy inbox list: each row shows either a group header or a
 * fax card, and the card gets that fax's forward entry and, only when text search is on, the
 * current query.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun InboxItemContent(items: List<Any?>, actions: InboxActions, uiState: InboxUiState, query: MutableState<String>): @Composable LazyItemScope.(Int) -> Unit {
    return { i ->
                val row = items[i] as InboxRow
                // Every item must be an InboxRow, or the cast throws a ClassCastException when
                // that row is composed.
                when (row) {
                    is InboxRow.Header -> GroupHeader(row.group)
                    is InboxRow.Item -> InboxCard(
                        entry = row.entry,
                        actions = actions,
                        query = if (uiState.textSearch) query.value else "",
                        forward = uiState.forwardLog[row.entry.fax.name],
                    )
                }
            }
}
