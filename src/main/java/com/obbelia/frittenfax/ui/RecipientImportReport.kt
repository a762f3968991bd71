/*
 * Runs a recipient CSV import on the IO dispatcher, then writes a localized result into the shared
 * message state back on the caller's coroutine context.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.RecipientStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Imports recipients from CSV off the main thread; a negative count means the import failed. */
internal suspend fun reportRecipientImport(
    resources: Resources,
    context: Context,
    store: RecipientStore,
    uri: Uri,
    message: MutableState<String>,
) {
    // The read runs on Dispatchers.IO so it stays off the main thread.
    val count = withContext(Dispatchers.IO) { importCsv(context, store, uri) }
    // Zero still counts as success, so an empty import reports through the plural string with a
    // count of 0.
    message.value =
        if (count >= 0) resources.getQuantityString(R.plurals.rec_imported, count, count)
        else resources.getString(R.string.rec_import_failed)
}
