package com.obbelia.frittenfax.ui

import android.graphics.Bitmap
import android.util.LruCache

import androidx.compose.runtime.MutableState

import com.obbelia.frittenfax.edit.EditPage
import com.obbelia.frittenfax.send.DraftDocument

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Renders the thumbnail off the main thread unless one is already shown, and caches it. */
suspend fun loadPageThumbnail(thumbs: LruCache<Int, Bitmap>, p: EditPage, thumb: MutableState<Bitmap?>, doc: DraftDocument, renderW: Int) {
    // An already shown thumbnail skips rendering entirely.
    if (thumb.value != null) return
    // Rendering runs on Default so the calling thread isn't blocked.
    val bmp = withContext(Dispatchers.Default) { renderThumbnail(doc, p, renderW) }
    // A failed render caches nothing, so a later call retries.
    if (bmp != null) {
        thumbs.put(p.src, bmp)
        thumb.value = bmp
    }
}
