package com.obbelia.frittenfax.scan

/** A point in image pixels. */
data class Pt(val x: Double, val y: Double)

/** The four corners of a sheet in image pixels: top-left, top-right, bottom-right, bottom-left. */
data class Quad(val p0: Pt, val p1: Pt, val p2: Pt, val p3: Pt) {
    val points: List<Pt> get() = listOf(p0, p1, p2, p3)

    /** Every corner kept inside a [w] x [h] image. */
    fun clamped(w: Int, h: Int): Quad = map { Pt(it.x.coerceIn(0.0, w.toDouble()), it.y.coerceIn(0.0, h.toDouble())) }

    fun scaled(factor: Double): Quad = map { Pt(it.x * factor, it.y * factor) }

    /** This quad with corner [index] moved to [pt]. */
    fun with(index: Int, pt: Pt): Quad = points.toMutableList().also { it[index] = pt }.let { Quad(it[0], it[1], it[2], it[3]) }

    /** True if all four turns go the same way, so the corners enclose a convex area. */
    fun isConvex(): Boolean {
        val turns = (0..3).map { i ->
            val a = points[i]; val b = points[(i + 1) % 4]; val c = points[(i + 2) % 4]
            (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)
        }
        return turns.all { it > 0 } || turns.all { it < 0 }
    }

    private fun map(f: (Pt) -> Pt) = Quad(f(p0), f(p1), f(p2), f(p3))

    companion object {
        /** The corners used when no sheet is found: 10% in from each edge of a [w] x [h] image. */
        fun inset(w: Int, h: Int): Quad {
            val dx = w * 0.1; val dy = h * 0.1
            return Quad(Pt(dx, dy), Pt(w - dx, dy), Pt(w - dx, h - dy), Pt(dx, h - dy))
        }
    }
}
