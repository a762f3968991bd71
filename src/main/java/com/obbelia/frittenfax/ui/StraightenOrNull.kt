package com.obbelia.frittenfax.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.scan.Quad

/**
     * Straightens [bmp] to [q]; null if that fails.
     */
    private fun straightenOrNull(bmp: Bitmap, q: Quad, photoMode: MutableState<Boolean>): Bitmap? = runCatching {
            // Any exception from straighten becomes null; photoMode is read at call time.
            straighten(bmp, q, photoMode.value)
        }.getOrNull()
