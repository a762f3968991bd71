package com.obbelia.frittenfax.scan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DocumentScanTest {
    private val w = 400
    private val h = 300
    // A tilted sheet, corners from the top-left clockwise.
    private val sheet = Quad(Pt(80.0, 40.0), Pt(330.0, 62.0), Pt(312.0, 272.0), Pt(58.0, 248.0))

    private fun inside(q: Quad, x: Double, y: Double): Boolean = (0..3).all { i ->
        val a = q.points[i]; val b = q.points[(i + 1) % 4]
        (b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x) >= 0
    }

    /** Dark table, light sheet, and an ink spot near the sheet's top-right corner. */
    private fun photo(): IntArray = IntArray(w * h) { i ->
        val x = i % w + 0.5; val y = i / w + 0.5
        val v = when {
            !inside(sheet, x, y) -> 60
            Math.hypot(x - 290.0, y - 90.0) < 8 -> 10
            else -> 225
        }
        (0xff shl 24) or (v shl 16) or (v shl 8) or v
    }

    @Test
    fun detectFindsTheSheetsCornersInOrder() {
        val found = DocumentScan.detect(GrayImage.fromArgb(photo(), w, h))
        assertNotNull(found)
        for ((got, want) in found!!.points.zip(sheet.points)) {
            assertTrue("$got vs $want", Math.hypot(got.x - want.x, got.y - want.y) < 3.0)
        }
    }

    @Test
    fun detectGivesNullWithoutASheet() {
        val plain = IntArray(w * h) { (0xff shl 24) or 0x808080 }
        assertNull(DocumentScan.detect(GrayImage.fromArgb(plain, w, h)))
    }

    @Test
    fun warpStraightensTheSheetUpright() {
        val (ow, oh) = DocumentScan.outputSize(sheet, w, h).let { it.first.toInt() to it.second.toInt() }
        // The longer side of each pair: bottom 255.1 against top 251.0, right 210.8 against left 209.2.
        assertEquals(255, ow)
        assertEquals(210, oh)
        val out = DocumentScan.warp(photo(), w, h, sheet, ow, oh)
        fun gray(x: Int, y: Int) = out[y * ow + x] and 0xff
        // Sheet everywhere up to the corners, no table.
        for ((x, y) in listOf(2 to 2, ow - 3 to 2, ow - 3 to oh - 3, 2 to oh - 3)) assertEquals(225, gray(x, y))
        // The ink spot stays near the top-right corner.
        val ink = (0 until ow * oh).filter { out[it] and 0xff < 100 }
        assertTrue(ink.isNotEmpty())
        assertTrue(ink.all { it % ow > ow * 0.7 && it / ow < oh * 0.35 })
    }
}
