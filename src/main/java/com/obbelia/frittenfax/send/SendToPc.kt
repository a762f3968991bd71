package com.obbelia.frittenfax.send

import android.content.Context
import com.obbelia.frittenfax.companion.CompanionSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sends [doc] of this draft to the companion PC as a draft; the result arrives on the main thread. */
internal fun SendDraft.sendToPc(app: Context, doc: DraftDocument, onResult: (Boolean) -> Unit) {
    CoroutineScope(Dispatchers.Main).launch {
        // A failure in reading or sending is reported as false rather than thrown.
        val ok = runCatching {
            CompanionSync.sendToDraft(
                app,
                listOf(doc.name to withContext(Dispatchers.IO) { doc.readDraftBytes() }),
            )
        }.isSuccess
        onResult(ok)
    }
}
