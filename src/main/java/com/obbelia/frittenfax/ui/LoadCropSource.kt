package com.obbelia.frittenfax.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.data.CoverLogo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes a picked logo for cropping, OFF the main thread. A failure is recorded rather than
 * dropped, so the screen can show that the logo could not be read.
 */
suspend fun loadCropSource(
    context: Context,
    uri: Uri,
    logoFailedState: MutableState<Boolean>,
    cropSourceState: MutableState<Bitmap?>,
) {
    val bitmap = withContext(Dispatchers.IO) { CoverLogo.decode(context, uri) }
    logoFailedState.value = bitmap == null
    // A null result also clears any earlier crop source, so a failed pick never leaves the
    // previous image up for cropping.
    cropSourceState.value = bitmap
}
