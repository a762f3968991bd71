package com.obbelia.frittenfax.data

import android.graphics.Bitmap

/** Vorschaubild der ersten Seite und die Seitenzahl des Faxes. */
data class FaxThumb(val bitmap: Bitmap, val pages: Int)
