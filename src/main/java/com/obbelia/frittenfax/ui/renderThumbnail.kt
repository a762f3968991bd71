/*
 * Turns one page of the draft file into a bitmap at renderW via PageEdit.renderPage.
 */
package com.obbelia.frittenfax.ui

import android.graphics.Bitmap

import com.obbelia.frittenfax.edit.EditPage
import com.obbelia.frittenfax.edit.PageEdit
import com.obbelia.frittenfax.send.DraftDocument

/** Renders one page's thumbnail. */
fun renderThumbnail(doc: DraftDocument, p: EditPage, renderW: Int): Bitmap? = try {
    PageEdit.renderPage(doc.file, p.src, renderW)
} catch (e: Throwable) {
    // Any Throwable, errors included, becomes null, so loadPageThumbnail neither caches nor shows
    // anything.
    null
}
