package com.obbelia.frittenfax.scan

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Blatterkennung und Entzerrung für Fotos von Papierseiten: das hellste große Gebiet vor
 * dunklerem Grund ist das Blatt, seine vier Ecken werden gesucht und das Viereck auf ein
 * gerades Rechteck abgebildet.
 */
object DocumentScan {
    /** The sheet's corners in [img], or null if no light area stands out from the background. */
    fun detect(img: GrayImage): Quad? {
        val w = img.width; val h = img.height
        val threshold = otsu(img.pixels)
        // Too little contrast between the two classes: nothing to find.
        var darkSum = 0L; var darkN = 0; var lightSum = 0L; var lightN = 0
        for (v in img.pixels) if (v > threshold) { lightSum += v; lightN++ } else { darkSum += v; darkN++ }
        if (darkN == 0 || lightN == 0 || lightSum / lightN - darkSum / darkN < 30) return null

        // Largest 4-connected light area; per row its leftmost and rightmost pixel.
        val label = IntArray(w * h)
        val stack = IntArray(w * h)
        var best = 0; var bestArea = 0
        var next = 0
        for (start in 0 until w * h) {
            if (label[start] != 0 || img.pixels[start] <= threshold) continue
            next++
            var area = 0; var top = 0
            label[start] = next; stack[top++] = start
            while (top > 0) {
                val i = stack[--top]; area++
                val x = i % w; val y = i / w
                if (x > 0) top = push(i - 1, next, threshold, img.pixels, label, stack, top)
                if (x < w - 1) top = push(i + 1, next, threshold, img.pixels, label, stack, top)
                if (y > 0) top = push(i - w, next, threshold, img.pixels, label, stack, top)
                if (y < h - 1) top = push(i + w, next, threshold, img.pixels, label, stack, top)
            }
            if (area > bestArea) { bestArea = area; best = next }
        }
        if (bestArea < w * h / 10) return null

        val edge = ArrayList<Pt>()
        for (y in 0 until h) {
            var minX = -1; var maxX = -1
            for (x in 0 until w) if (label[y * w + x] == best) { if (minX < 0) minX = x; maxX = x }
            if (minX < 0) continue
            edge += Pt(minX.toDouble(), y.toDouble()); edge += Pt(minX.toDouble(), y + 1.0)
            edge += Pt(maxX + 1.0, y.toDouble()); edge += Pt(maxX + 1.0, y + 1.0)
        }
        val quad = quadOf(hull(edge)) ?: return null
        // A sliver or a bent outline is no sheet.
        if (!quad.isConvex() || area(quad) < w * h / 10.0) return null
        return quad
    }

    private fun push(i: Int, id: Int, threshold: Int, px: IntArray, label: IntArray, stack: IntArray, top: Int): Int {
        if (label[i] != 0 || px[i] <= threshold) return top
        label[i] = id; stack[top] = i
        return top + 1
    }

    /** Otsu's threshold: the gray value that best splits the histogram into two classes. */
    private fun otsu(px: IntArray): Int {
        val hist = IntArray(256)
        for (v in px) hist[v]++
        val total = px.size.toDouble()
        var sumAll = 0.0
        for (i in 0..255) sumAll += i.toDouble() * hist[i]
        var sumB = 0.0; var wB = 0.0; var best = 0.0; var threshold = 127
        for (t in 0..255) {
            wB += hist[t]
            if (wB == 0.0) continue
            val wF = total - wB
            if (wF == 0.0) break
            sumB += t.toDouble() * hist[t]
            val diff = sumB / wB - (sumAll - sumB) / wF
            val between = wB * wF * diff * diff
            if (between > best) { best = between; threshold = t }
        }
        return threshold
    }

    /** Convex hull (monotone chain), counter-clockwise in image coordinates. */
    private fun hull(points: List<Pt>): List<Pt> {
        val sorted = points.sortedWith(compareBy<Pt> { it.x }.thenBy { it.y })
        if (sorted.size < 3) return sorted
        val out = ArrayList<Pt>()
        fun cross(o: Pt, a: Pt, b: Pt) = (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)
        for (pass in 0..1) {
            val start = out.size
            for (p in if (pass == 0) sorted else sorted.asReversed()) {
                while (out.size >= start + 2 && cross(out[out.size - 2], out[out.size - 1], p) <= 0) out.removeAt(out.size - 1)
                out += p
            }
            out.removeAt(out.size - 1)
        }
        return out
    }

    /**
     * The four hull points that best span it: the two farthest apart (a diagonal), then on each
     * side of it the point farthest from that line. Ordered from the top-left corner clockwise.
     */
    private fun quadOf(hull: List<Pt>): Quad? {
        if (hull.size < 4) return null
        var a = hull[0]; var c = hull[0]; var far = -1.0
        for (i in hull.indices) for (j in i + 1 until hull.size) {
            val d = hypot(hull[i].x - hull[j].x, hull[i].y - hull[j].y)
            if (d > far) { far = d; a = hull[i]; c = hull[j] }
        }
        var b: Pt? = null; var d: Pt? = null; var maxB = 0.0; var maxD = 0.0
        for (p in hull) {
            val s = (c.x - a.x) * (p.y - a.y) - (c.y - a.y) * (p.x - a.x)
            if (s > maxB) { maxB = s; b = p }
            if (-s > maxD) { maxD = -s; d = p }
        }
        if (b == null || d == null) return null
        val corners = listOf(a, b, c, d)
        val cx = corners.sumOf { it.x } / 4; val cy = corners.sumOf { it.y } / 4
        // With y pointing down, a rising angle runs clockwise on screen.
        val round = corners.sortedBy { atan2(it.y - cy, it.x - cx) }
        val first = round.indices.minBy { round[it].x + round[it].y }
        val o = List(4) { round[(first + it) % 4] }
        return Quad(o[0], o[1], o[2], o[3])
    }

    private fun area(q: Quad): Double {
        val p = q.points
        var s = 0.0
        for (i in 0..3) s += p[i].x * p[(i + 1) % 4].y - p[(i + 1) % 4].x * p[i].y
        return abs(s) / 2
    }

    /**
     * Size of the straightened page: the longer of each pair of opposite sides, made smaller
     * if it would hold more pixels than the [w] x [h] photo.
     */
    fun outputSize(q: Quad, w: Int, h: Int): Pair<Double, Double> {
        fun len(a: Pt, b: Pt) = hypot(a.x - b.x, a.y - b.y)
        val ow = maxOf(len(q.p0, q.p1), len(q.p3, q.p2)).coerceAtLeast(1.0)
        val oh = maxOf(len(q.p0, q.p3), len(q.p1, q.p2)).coerceAtLeast(1.0)
        val f = sqrt(w.toDouble() * h / (ow * oh)).coerceAtMost(1.0)
        return (ow * f).coerceAtLeast(1.0) to (oh * f).coerceAtLeast(1.0)
    }

    /** The quad moved in by 1% towards its centre, so no strip of the background stays at the edges. */
    fun inset(q: Quad): Quad {
        val cx = q.points.sumOf { it.x } / 4; val cy = q.points.sumOf { it.y } / 4
        fun move(p: Pt) = Pt(p.x + (cx - p.x) * 0.01, p.y + (cy - p.y) * 0.01)
        return Quad(move(q.p0), move(q.p1), move(q.p2), move(q.p3))
    }

    /**
     * Maps [quad] of the [w] x [h] ARGB image onto an upright [ow] x [oh] image (perspective
     * transform, bilinear sampling). Points outside the photo come out white.
     */
    fun warp(px: IntArray, w: Int, h: Int, quad: Quad, ow: Int, oh: Int): IntArray {
        // Unit square -> quad (corners (0,0), (1,0), (1,1), (0,1) to p0..p3).
        val (x0, y0) = quad.p0; val (x1, y1) = quad.p1; val (x2, y2) = quad.p2; val (x3, y3) = quad.p3
        val sx = x0 - x1 + x2 - x3; val sy = y0 - y1 + y2 - y3
        val dx1 = x1 - x2; val dx2 = x3 - x2; val dy1 = y1 - y2; val dy2 = y3 - y2
        val den = dx1 * dy2 - dx2 * dy1
        val g = if (den == 0.0) 0.0 else (sx * dy2 - dx2 * sy) / den
        val k = if (den == 0.0) 0.0 else (dx1 * sy - sx * dy1) / den
        val a = x1 - x0 + g * x1; val b = x3 - x0 + k * x3
        val d = y1 - y0 + g * y1; val e = y3 - y0 + k * y3
        val out = IntArray(ow * oh)
        for (j in 0 until oh) {
            val v = (j + 0.5) / oh
            for (i in 0 until ow) {
                val u = (i + 0.5) / ow
                val z = g * u + k * v + 1
                out[j * ow + i] = sample(px, w, h, (a * u + b * v + x0) / z - 0.5, (d * u + e * v + y0) / z - 0.5)
            }
        }
        return out
    }

    private fun sample(px: IntArray, w: Int, h: Int, x: Double, y: Double): Int {
        if (x < -0.5 || y < -0.5 || x > w - 0.5 || y > h - 0.5) return WHITE
        val xi = x.toInt().coerceIn(0, w - 1); val yi = y.toInt().coerceIn(0, h - 1)
        val xj = (xi + 1).coerceAtMost(w - 1); val yj = (yi + 1).coerceAtMost(h - 1)
        val fx = (x - xi).coerceIn(0.0, 1.0); val fy = (y - yi).coerceIn(0.0, 1.0)
        var result = 0xff shl 24
        for (shift in intArrayOf(16, 8, 0)) {
            fun c(p: Int) = (p shr shift and 0xff).toDouble()
            val top = c(px[yi * w + xi]) * (1 - fx) + c(px[yi * w + xj]) * fx
            val bottom = c(px[yj * w + xi]) * (1 - fx) + c(px[yj * w + xj]) * fx
            result = result or ((top * (1 - fy) + bottom * fy + 0.5).toInt().coerceIn(0, 255) shl shift)
        }
        return result
    }

    /**
     * Dokumentmodus: Grau, ungleichmäßige Ausleuchtung herausgerechnet (jedes Pixel an seiner
     * Umgebung gemessen), Papier weiß, Schrift dunkel.
     */
    fun enhance(px: IntArray, w: Int, h: Int): IntArray {
        val gray = IntArray(w * h) { GrayImage.gray(px[it]) }
        // Integral image for the local mean over a window of about a twentieth of the page.
        val sums = LongArray((w + 1) * (h + 1))
        for (y in 0 until h) {
            var row = 0L
            for (x in 0 until w) {
                row += gray[y * w + x]
                sums[(y + 1) * (w + 1) + x + 1] = sums[y * (w + 1) + x + 1] + row
            }
        }
        val r = (maxOf(w, h) / 20).coerceAtLeast(4)
        return IntArray(w * h) { i ->
            val x = i % w; val y = i / w
            val l = (x - r).coerceAtLeast(0); val t = (y - r).coerceAtLeast(0)
            val rt = (x + r + 1).coerceAtMost(w); val b = (y + r + 1).coerceAtMost(h)
            val sum = sums[b * (w + 1) + rt] - sums[t * (w + 1) + rt] - sums[b * (w + 1) + l] + sums[t * (w + 1) + l]
            val mean = sum.toDouble() / ((rt - l) * (b - t))
            // At 90% of its surroundings or brighter a pixel is paper; at 60% or darker it is ink.
            val ratio = gray[i] / mean.coerceAtLeast(1.0)
            val v = (((ratio - 0.6) / 0.3).coerceIn(0.0, 1.0) * 255).toInt()
            (0xff shl 24) or (v shl 16) or (v shl 8) or v
        }
    }

    /** Paints an [n] pixel wide white frame into [px] in place. */
    fun whiteBorder(px: IntArray, w: Int, h: Int, n: Int) {
        for (y in 0 until h) for (x in 0 until w) {
            if (x < n || y < n || x >= w - n || y >= h - n) px[y * w + x] = WHITE
        }
    }

    private const val WHITE = -1
}
