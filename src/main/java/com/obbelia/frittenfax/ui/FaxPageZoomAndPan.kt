/*
 * Runs one touch gesture loop that reads the box size and reads and writes the shared scale and
 * offset states through the FaxPage$lambda accessors. Each event is handled only when more than
 * one pointer is pressed or the scale is above 1. The accumulated zoom and pan must pass the touch
 * slop before anything changes. After that, each event multiplies the scale, clamps it and
 * recomputes the offset around the centroid. The loop ends once no pointer in an event reports c()
 * as true.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.runtime.v
import androidx.compose.runtime.y
import androidx.compose.ui.geometry.b
import androidx.compose.ui.input.pointer.a
import androidx.compose.ui.unit.i

// One pinch/pan gesture on a page: zooms between 1x and 5x and pans the zoomed content,
// keeping the offset inside the box.
private suspend fun a.zoomAndPan(
    scale: v,
    boxSize: y<i>,
    offset: y<b>,
) {
    androidx.compose.foundation.gestures.d.b(this, requireUnconsumed = false)
    var totalZoom = 1f
    var totalPan = b.b_3.a()
    // Becomes true once the accumulated motion passes touchSlop and is never reset within this
    // gesture, so totalZoom and totalPan stop accumulating from then on.
    var pastSlop = false
    val touchSlop = this.b().f()
    do {
        val event = Z()
        val pressed = event.a().count { it.c() }
        // only multi-finger gestures, or any gesture on a zoomed page, are handled here
        if (pressed > 1 || `FaxPage$lambda$61`(scale) > 1f) {
            val zoom = androidx.compose.foundation.gestures.e.d(event)
            val pan = androidx.compose.foundation.gestures.e.c(event)
            if (!pastSlop) {
                totalZoom *= zoom
                totalPan = b.h(totalPan, pan)
                // Example: a total zoom of 1.1 gives 0.1 times the value from e.b, which is
                // compared against touchSlop in the same way as the pan distance.
                val zoomMotion = kotlin.math.abs(1f - totalZoom) *
                    androidx.compose.foundation.gestures.e.b(event, false)
                val panMotion = b.f(totalPan)
                if (zoomMotion > touchSlop || panMotion > touchSlop) pastSlop = true
            }
            val centroid = androidx.compose.foundation.gestures.e.a(event, false)
            // skip an unspecified centroid
            if (pastSlop && (centroid and 0x7fffffff7fffffffL) != 0x7fc000007fc00000L) {
                // Example: a scale of 4 and a zoom of 1.5 give 6, which is coerced to 5; a
                // pinch-in below 1 is coerced to 1.
                val newScale = (`FaxPage$lambda$61`(scale) * zoom).coerceIn(1f, 5f)
                val canvas = `FaxPage$lambda$67`(boxSize)
                // Halves the two 32-bit halves of canvas and packs them back as float bits, so 800
                // in the high half and 600 in the low half give 400f and 300f.
                val canvasCenter = b.b(
                    ((canvas and 0xffffffffL).toInt() / 2f).toRawBits().toLong() and 0xffffffffL or
                        (((canvas shr 32).toInt() / 2f).toRawBits().toLong() shl 32),
                )
                // zoom about the pinch midpoint and move the content with the fingers
                val newOffset = b.g(
                    b.h(b.g(centroid, canvasCenter), pan),
                    b.i(
                        b.g(
                            b.g(centroid, canvasCenter),
                            `FaxPage$lambda$64`(offset),
                        ),
                        newScale / `FaxPage$lambda$61`(scale),
                    ),
                )
                // At scale 1 the offset goes back to the same value totalPan starts from;
                // otherwise it is clamped for newScale.
                `FaxPage$lambda$65`(
                    offset,
                    if (newScale <= 1f) {
                        b.b_3.a()
                    } else {
                        `FaxPage$clampOffset`(boxSize, newOffset, newScale)
                    },
                )
                // The scale is written last because newOffset has already used the old scale in
                // the newScale / old-scale ratio.
                `FaxPage$lambda$62`(scale, newScale)
                // Only pointers for which c.g is true are passed to a(), and only in events past
                // the slop.
                event.a().forEach { if (androidx.compose.ui.input.pointer.c.g(it)) it.a() }
            }
        }
    } while (event.a().any { it.c() })
}
