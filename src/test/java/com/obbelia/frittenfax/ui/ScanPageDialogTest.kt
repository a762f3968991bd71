package com.obbelia.frittenfax.ui

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The compose rule's host activity is not in the app's manifest: this registers it first. */
internal fun composeHost() = TestRule { base, _ ->
    shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager)
        .addActivityIfNotPresent(ComponentName(ApplicationProvider.getApplicationContext(), ComponentActivity::class.java))
    base
}

/** A photo of a sheet: its corners found, the page straightened and handed on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ScanPageDialogTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun sheetIsDetectedStraightenedAndTaken() {
        // A light, tilted sheet on a dark table, with a dark line across its upper part.
        val photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply {
            drawColor(Color.rgb(50, 45, 40))
            drawPath(Path().apply {
                moveTo(160f, 80f); lineTo(660f, 124f); lineTo(624f, 544f); lineTo(116f, 496f); close()
            }, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(230, 228, 220) })
            drawLine(260f, 200f, 540f, 225f, Paint().apply { color = Color.BLACK; strokeWidth = 8f })
        }
        var page: Bitmap? = null
        var more: Boolean? = null
        compose.setContent {
            ScanPageDialog(photo, pagesBefore = 0, onPage = { b, m -> page = b; more = m }, onCancel = {})
        }
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(context.getString(R.string.scan_edit_hint)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText(context.getString(R.string.scan_done)).performClick()
        compose.waitUntil(10_000) { page != null }

        assertEquals(false, more)
        val out = page!!
        // The longer of each pair of sides: bottom 510, right 421 (found on a smaller copy, less a 1% inset).
        assertTrue("${out.width}x${out.height}", out.width in 500..515 && out.height in 412..428)
        fun gray(x: Int, y: Int) = Color.red(out.getPixel(x, y))
        // White paper just inside the white border, no table left at the corners.
        for ((x, y) in listOf(12 to 12, out.width - 13 to 12, 12 to out.height - 13, out.width - 13 to out.height - 13)) {
            assertEquals(255, gray(x, y))
        }
        assertEquals(255, gray(out.width / 2, out.height * 3 / 4))
        // The line is dark and runs straight across the upper part.
        assertTrue((0 until out.height / 2).any { gray(out.width / 2, it) < 80 })
    }
}
