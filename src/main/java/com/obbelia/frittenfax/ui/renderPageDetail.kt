package com.obbelia.frittenfax.ui

import android.graphics.Bitmap

import com.obbelia.frittenfax.edit.EditPage
import com.obbelia.frittenfax.edit.PageEdit
import com.obbelia.frittenfax.send.DraftDocument

import kotlin.math.max
import kotlin.math.min

/** Renders a page at high resolution for the detail view; null if rendering fails. */
fun renderPageDetail(doc: DraftDocument, p: EditPage, screenW: Int): Bitmap? = try {
    // Requests 1.5× the screen width, clamped to 1000..2000: 1080 gives 1620, 600 gives 1000, 1440
    // gives 2000.
    PageEdit.renderPage(doc.file, p.src, min(2000, max(1000, screenW * 3 / 2)))
} catch (e: Throwable) {
    null
}
