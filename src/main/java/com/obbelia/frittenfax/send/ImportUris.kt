/*
 * Imports each given URI into this draft, returning the documents in input order.
 */
package com.obbelia.frittenfax.send

import android.content.Context
import android.net.Uri

internal fun SendDraft.importUris(app: Context, uris: List<Uri>): List<DraftDocument> =
    uris.map { importUri(app, it) }
