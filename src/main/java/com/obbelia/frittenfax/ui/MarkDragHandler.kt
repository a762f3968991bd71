/*
 * Turns one drag gesture into an ink stroke, a redaction rectangle, or a move of an existing mark,
 * choosing the mode from the current tool when the drag starts. The callbacks share that mode and
 * the drag's start values through locals captured by the lambdas. While the finger moves, only the
 * preview holders (ink, rect, drag) change. On end, the finished result goes to onAdd or onUpdate.
 * End and cancel both clear all three holders, so no preview outlives the gesture.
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
import kotlin.math.abs

// Handle drag gestures for marks: ink, redaction, drag-to-move.
class MarkDragHandler(
  private val onSelect: (Int) -> Unit,
  private val wPx: Float,
  private val hPx: Float,
  private val curTool: State<Tool>,
  private val ink: MutableState<List<Offset>>,
  private val rect: MutableState<Pair<Offset, Offset>?>,
  private val curSelected: State<Int>,
  private val marks: State<List<Mark>>,
  private val onAdd: (Mark) -> Unit,
  private val drag: MutableState<Mark?>,
  private val onUpdate: (Int, Mark) -> Unit,
) : PointerInputEventHandler {

  override suspend fun PointerInputScope.invoke() {
    // Mode codes: 0 ignores the gesture, 1 draws ink, 2 draws a redaction box, 3 moves a mark.
    val mode = intArrayOf(0)
    var dragStart = -1
    var startPt = Offset.Zero
    var dragOrig: Mark? = null
    detectDragGestures(
      onDragStart = { pt ->
        val f = markLayerFrac(wPx, hPx, pt)
        when (markLayerTool(curTool)) {
          Tool.PEN -> {
            mode[0] = 1
            setMarkLayerInk(ink, listOf(f))
          }
          Tool.REDACT -> {
            mode[0] = 2
            setMarkLayerRect(rect, f to f)
          }
          Tool.NONE -> {
            val sel = markLayerSelected(curSelected)
            val selM = if (sel >= 0) markLayerMarks(marks).getOrNull(sel) else null
            // The selected mark is tried first, with a 0.02f tolerance, so it can be grabbed even
            // where another mark overlaps it; otherwise the hit test picks one, and a negative
            // result means nothing was hit.
            dragStart = if (selM != null && selM.contains(f.x, f.y, 0.02f)) sel
                        else markLayerHit(marks, f)
            if (dragStart >= 0) {
              mode[0] = 3
              startPt = f
              // The mark is captured once so each move is measured from the start point rather
              // than added up step by step.
              dragOrig = markLayerMarks(marks)[dragStart]
              onSelect(dragStart)
            } else {
              mode[0] = 0
            }
          }
          else -> mode[0] = 0
        }
      },
      onDrag = { change, _ ->
        change.consume()
        val f = markLayerFrac(wPx, hPx, change.position)
        when (mode[0]) {
          1 -> setMarkLayerInk(ink, markLayerInk(ink) + f)
          2 -> {
            val p = markLayerRect(rect)
            // The first corner stays anchored at the drag start; if no rectangle exists, it stays
            // null.
            setMarkLayerRect(rect, p?.first?.to(f))
          }
          3 -> {
            val c = dragOrig
            // Example: with the drag starting at x 0.2 on a mark at x 0.5, a pointer now at x 0.25
            // places the mark at x 0.55.
            if (c != null) setMarkLayerDrag(drag, c.moveTo(c.x + f.x - startPt.x, c.y + f.y - startPt.y))
          }
        }
      },
      onDragEnd = {
        when (mode[0]) {
          // A null from inkMark adds nothing.
          1 -> inkMark(markLayerInk(ink))?.let { onAdd(it) }
          2 -> markLayerRect(rect)?.let { (a, b) ->
            val x = minOf(a.x, b.x)
            val y = minOf(a.y, b.y)
            val w = abs(a.x - b.x)
            val h = abs(a.y - b.y)
            if (w > 0.01f && h > 0.005f) onAdd(Mark(MarkType.REDACT, x, y, w, h))
          }
          3 -> markLayerDrag(drag)?.let {
            // dragStart is the index fixed when the drag began.
            onUpdate(dragStart, it)
          }
        }
        mode[0] = 0
        setMarkLayerInk(ink, emptyList())
        setMarkLayerRect(rect, null)
        setMarkLayerDrag(drag, null)
      },
      onDragCancel = {
        mode[0] = 0
        setMarkLayerInk(ink, emptyList())
        setMarkLayerRect(rect, null)
        setMarkLayerDrag(drag, null)
      },
    )
  }
}
