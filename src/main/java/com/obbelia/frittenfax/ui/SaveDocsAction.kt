/*
 * Saves each draft document to Downloads on the IO dispatcher, then marks the ones that succeeded
 * as saved. A toast reports the result, and afterSuccess runs only if every document was saved.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import android.widget.Toast

import com.obbelia.frittenfax.send.DraftDocument
import com.obbelia.frittenfax.send.SendDraft

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveDocsAction(
    private val docs: List<DraftDocument>,
    private val savedText: String,
    private val saveFailed: String,
    private val context: Context,
    private val afterSuccess: () -> Unit,
    private val draft: SendDraft,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val results = withContext(Dispatchers.IO) {
            docs.map { it to saveToDownloads(context, it) }
        }
        // Mark each saved document and collect the saved names
        val names = results.mapNotNull { (doc, name) ->
            name?.also { draft.markSaved(doc) }
        }
        // A null name means that save failed. With an empty list, 0 equals 0, so the save counts
        // as successful and no names are listed.
        val allOk = names.size == docs.size
        val msg = if (allOk) {
            // savedText takes one string argument, for example "a.pdf, b.pdf" after two saves.
            savedText.format(names.joinToString(", "))
        } else {
            saveFailed
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        if (allOk) afterSuccess()
    }
}
