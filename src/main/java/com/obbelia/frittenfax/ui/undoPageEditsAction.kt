/*
 * Wraps undoPageEdits over history and pages as a no-argument callback for an undo control.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.obbelia.frittenfax.edit.EditPage

fun undoPageEditsAction(history: SnapshotStateList<List<EditPage>>, pages: SnapshotStateList<EditPage>): () -> Unit = {
    undoPageEdits(history, pages)
}
