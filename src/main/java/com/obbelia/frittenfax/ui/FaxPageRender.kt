package com.obbelia.frittenfax.ui

import android.graphics.Bitmap

// Renders one page of the PDF at the given width in pixels.
fun renderPageBitmap(pdf: PdfPages, index: Int, renderWidthPx: Int): Bitmap? =
    pdf.render(index, renderWidthPx)
