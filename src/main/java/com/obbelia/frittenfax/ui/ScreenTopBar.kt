/*
 * Draws a top app bar with a one-line title marked as a heading for accessibility, a back-arrow
 * button that calls onClose, and the caller's actions. The title uses the current text style and
 * content color.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Top bar with the screen [title], a button calling [onClose] and optional [actions].
 */
@Composable
fun ScreenTopBar(title: String, onClose: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    // Zero window insets mean the bar adds no padding for system bars itself, so any such spacing
    // has to come from the enclosing layout.
    TopAppBar(
        title = {
            val textStyle = LocalTextStyle.current
            BasicText(
                text = title,
                modifier = Modifier.padding(start = 8.dp).semantics { heading() },
                style = textStyle.copy(color = LocalContentColor.current),
                maxLines = 1,
                // Shrinks long titles down to 14.sp instead of cutting them off.
                autoSize = TextAutoSize.StepBased(minFontSize = 14.sp, maxFontSize = textStyle.fontSize),
            )
        },
        navigationIcon = {
            IconButton(onClick = onClose, modifier = Modifier.padding(start = 8.dp)) {
                // The arrow is a plain text glyph rather than an icon, drawn with the default
                // BasicText style.
                BasicText("←")
            }
        },
        actions = actions,
        windowInsets = WindowInsets(0, 0, 0, 0),
    )
}
