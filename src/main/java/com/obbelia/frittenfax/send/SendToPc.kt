package com.obbelia.frittenfax.send

import android.content.Context
import com.obbelia.frittenfax.companion.CompanionSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DraftDocument.sendToPc(app: Context, onResult: (Boolean) -> Unit) {
    // A failure in reading or sending is reported as false rather than thrown.
    val ok = runCatching {
        CompanionSync.sendToDraft(
            app,
            listOf(name to withContext(Dispatchers.IO) { readDraftBytes() }),
        )
    }.isSuccess
    onResult(ok)
}
