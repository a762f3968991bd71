package com.obbelia.frittenfax.ui

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.RecipientStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Exports the recipients as CSV off the main thread and puts the outcome into [message]. */
internal suspend fun reportRecipientExport(
    resources: Resources,
    context: Context,
    store: RecipientStore,
    uri: Uri,
    message: MutableState<String>,
) {
    // Runs on the IO dispatcher so file access never blocks the caller.
    val ok = withContext(Dispatchers.IO) { exportCsv(context, store, uri) }
    // Set back on the caller's context once withContext returns.
    message.value = resources.getString(if (ok) R.string.rec_exported else R.string.rec_export_failed)
}
