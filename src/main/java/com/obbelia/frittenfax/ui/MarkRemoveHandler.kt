/*
 * Removes the mark at an index fixed when the handler is built whenever a tap lands, so a changed
 * selection needs a new handler.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Handle a tap to remove the selected mark.
class MarkRemoveHandler(
  private val onRemove: (Int) -> Unit,
  private val selected: Int,
) : PointerInputEventHandler {

  override suspend fun PointerInputScope.invoke() {
    detectTapGestures(
      onTap = { onRemove(selected) },
    )
  }
}
