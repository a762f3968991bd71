package com.obbelia.frittenfax.send

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File

internal fun SendDraft.addScanDocument(
    app: Context,
    uri: Uri,
    name: String,
    deleteSource: Boolean,
): DraftDocument {
    // The source must still exist while it is imported, so deletion comes after.
    val doc = importUri(app, uri, name)
    // Only local file sources are removed once they have been imported
    if (deleteSource && uri.scheme == ContentResolver.SCHEME_FILE) {
        // A null path or a failed delete is ignored, and the imported copy is still returned.
        uri.path?.let { p -> runCatching { File(p).delete() } }
    }
    return doc
}
