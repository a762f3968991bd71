/*
 * Resizes the selected mark by dragging its handle. The total drag is added up from the start and
 * applied to a snapshot taken at drag start, so the size is the original plus the whole offset,
 * never compounded. Pixels become fractions through wPx and hPx. The preview goes to drag and is
 * committed through onUpdate on end.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.obbelia.frittenfax.edit.Mark
import com.obbelia.frittenfax.edit.MarkType

// Handle resize drag from the resize handle marker.
class MarkResizeHandler(
  private val selected: Int,
  private val marks: State<List<Mark>>,
  private val drag: MutableState<Mark?>,
  private val onUpdate: (Int, Mark) -> Unit,
  private val wPx: Float,
  private val hPx: Float,
) : PointerInputEventHandler {

  override suspend fun PointerInputScope.invoke() {
    var dragOrig: Mark? = null
    var totalDrag = Offset.Zero
    detectDragGestures(
      onDragStart = {
        dragOrig = markLayerMarks(marks).getOrNull(selected)
        totalDrag = Offset.Zero
      },
      onDrag = { change, dragAmount ->
        change.consume()
        totalDrag += dragAmount
        val m = dragOrig ?: return@detectDragGestures
        val newW = (m.w + totalDrag.x / wPx).coerceIn(0.02f, (1f - m.x).coerceAtLeast(0.02f))
        val newH = (m.h + totalDrag.y / hPx).coerceIn(0.01f, (1f - m.y).coerceAtLeast(0.01f))
        var rw = newW
        var rh = newH
        // Hold aspect ratio for glyph markers.
        if (m.type == MarkType.CHECK || m.type == MarkType.CROSS || m.type == MarkType.SIGNATURE) {
          // The larger scale factor wins, then each side is clamped at the edge, which can bend
          // the ratio there.
          val s = maxOf(rw / m.w, rh / m.h)
          rw = (m.w * s).coerceAtMost(1f - m.x)
          rh = (m.h * s).coerceAtMost(1f - m.y)
        }
        setMarkLayerDrag(drag, m.copy(w = rw, h = rh))
      },
      onDragEnd = {
        markLayerDrag(drag)?.let { onUpdate(selected, it) }
        setMarkLayerDrag(drag, null)
      },
      onDragCancel = {
        setMarkLayerDrag(drag, null)
      },
    )
  }
}
