/*
 * A double-tap opens editing for a text-like mark under the point, but only with no tool active. A
 * single tap either places a copy of the template at the point (in PLACE) or selects the mark hit
 * (with no tool). The hit index is passed on unchanged, so a miss reaches onSelect too.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.obbelia.frittenfax.edit.Mark
import com.obbelia.frittenfax.edit.MarkType

// Detect taps and double-taps for marks in the overlay.
class MarkTapHandler(
  private val onEdit: (Int) -> Unit,
  private val wPx: Float,
  private val hPx: Float,
  private val marks: State<List<Mark>>,
  private val curTool: State<Tool>,
  private val onPlaced: (Mark) -> Unit,
  private val onSelect: (Int) -> Unit,
  private val curTemplate: State<Mark?>,
) : PointerInputEventHandler {

  override suspend fun PointerInputScope.invoke() {
    detectTapGestures(
      onDoubleTap = {
        val f = markLayerFrac(wPx, hPx, it)
        val i = markLayerHit(marks, f)
        if (markLayerTool(curTool) == Tool.NONE && i >= 0 && markLayerMarks(marks)[i].isTextLike()) {
          onEdit(i)
        }
      },
      onTap = {
        val f = markLayerFrac(wPx, hPx, it)
        val tpl = markLayerTemplate(curTemplate)
        if (markLayerTool(curTool) == Tool.PLACE && tpl != null) {
          // Example: template w 0.2, h 0.04, tap at (0.5, 0.5): TEXT starts at (0.5, 0.48), so its
          // left edge is at the tap; other types are centred at (0.4, 0.48).
          val placed = if (tpl.type == MarkType.TEXT)
            tpl.moveTo(f.x, f.y - tpl.h / 2f)
          else
            tpl.moveTo(f.x - tpl.w / 2f, f.y - tpl.h / 2f)
          onPlaced(placed)
        } else if (markLayerTool(curTool) == Tool.NONE) {
          onSelect(markLayerHit(marks, f))
        }
      },
    )
  }
}
