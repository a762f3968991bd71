/*
 * Builds a no-argument callback that calls addFiles with the captured context and file-picker
 * launcher each time it is invoked.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal fun addFilesCallback(
  context: Context,
  pickFiles: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
): () -> Unit = {
  addFiles(context, pickFiles)
}
