/*
 * Passes the bitmap to detectSheet, giving its quad or null.
 */
package com.obbelia.frittenfax.ui

import android.graphics.Bitmap
import com.obbelia.frittenfax.scan.Quad

    private suspend fun detectSheetResult(bmp: Bitmap): Quad? = detectSheet(bmp)
