package com.obbelia.frittenfax.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.data.CoverLogo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the cut cover logo off the main thread, then updates [logoFailed] with the
 * save result and [hasLogo] with whether a logo file now exists.
 */
internal suspend fun refreshLogoState(
    context: Context,
    cut: Bitmap,
    logoFailed: MutableState<Boolean>,
    hasLogo: MutableState<Boolean>,
) {
    // The save runs on the IO dispatcher; both state writes below happen after it finishes, on the
    // caller's context.
    val ok = withContext(Dispatchers.IO) {
        CoverLogo.save(context, cut)
    }
    logoFailed.value = !ok
    // This is read from the file, not from ok, so a failed save can still leave an earlier logo
    // showing.
    hasLogo.value = CoverLogo.exists(context)
}
