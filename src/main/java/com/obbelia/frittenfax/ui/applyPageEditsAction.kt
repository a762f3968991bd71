/*
 * Wraps the apply-edits step as a no-argument callback, so a button can run it later with every
 * argument fixed when the callback is built.
 */
package com.obbelia.frittenfax.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.obbelia.frittenfax.edit.EditPage
import com.obbelia.frittenfax.send.DraftDocument

import android.graphics.Bitmap

import kotlinx.coroutines.CoroutineScope

/**
 * Calling this function does no work; applyPageEdits runs only each time the returned lambda is
 * invoked.
 */
fun applyPageEditsAction(pages: SnapshotStateList<EditPage>, context: Context, noneText: String, scope: CoroutineScope, busy: MutableState<Boolean>, doc: DraftDocument, onDone: (DraftDocument) -> Unit, failedText: String, signature: (String) -> Bitmap): () -> Unit = {
    applyPageEdits(pages, context, noneText, scope, busy, doc, onDone, failedText, signature)
}
