package com.obbelia.frittenfax.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The cover logo's crop: a corner dragged past the opposite edge stops at the smallest crop. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LogoCropDialogTest {
    @get:Rule(order = 0) val host = composeHost()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun bottomRightCornerDraggedPastTheLeftEdgeStopsAtTheSmallestCrop() {
        var cut: Bitmap? = null
        compose.setContent { LogoCropDialog(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), { cut = it }, {}) }
        // The crop area lies between the hint and the buttons below it, as wide as the dialog's content.
        val hint = compose.onNodeWithText(context.getString(R.string.logo_crop_hint)).getUnclippedBoundsInRoot()
        val rotate = compose.onNodeWithText(context.getString(R.string.logo_crop_rotate)).getUnclippedBoundsInRoot()
        val apply = compose.onNodeWithText(context.getString(R.string.logo_crop_apply)).getUnclippedBoundsInRoot()
        // Touches relative to the hint.
        compose.onNodeWithText(context.getString(R.string.logo_crop_hint)).performTouchInput {
            val width = (apply.right - hint.left).toPx()
            val top = 8.dp.toPx() + height
            val boxHeight = (rotate.top - hint.bottom - 8.dp).toPx()
            // The 2:1 image fills the width, centred in height; its corner just inside.
            val corner = Offset(width - 2, top + boxHeight / 2 + width / 4 - 2)
            down(corner)
            // Just past the touch slop, where the drag starts and takes the corner.
            moveBy(Offset(-20f, 0f))
            // Then on, past the image's left edge.
            moveTo(Offset(-60f, corner.y))
            up()
        }
        compose.onNodeWithText(context.getString(R.string.logo_crop_apply)).performClick()

        assertEquals(24 to 200, cut!!.width to cut!!.height)
    }
}
