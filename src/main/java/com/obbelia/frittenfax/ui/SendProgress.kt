package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import com.obbelia.frittenfax.ui.theme.DarkSuccess
import com.obbelia.frittenfax.ui.theme.DarkSuccessContainer
import com.obbelia.frittenfax.ui.theme.LightSuccess
import com.obbelia.frittenfax.ui.theme.LightSuccessContainer

/**
 * Success-green progress indicator (not the Material primary): determinate when
 * [SendProgress.fraction] is known, otherwise indeterminate.
 *
 * Colors adapt to the theme via the global tokens, picked by the luminance of the
 * current color scheme's surface.
 */
@Composable
private fun green(): Pair<Color, Color> =
    if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) {
        // A surface below mid luminance (0.5) is treated as a dark scheme, so the dark success
        // tokens apply.
        DarkSuccess to DarkSuccessContainer
    } else {
        LightSuccess to LightSuccessContainer
    }

@Composable
fun SendProgressBar(progress: SendProgress, modifier: Modifier = Modifier) {
    val (color, trackColor) = green()
    // Read once into a local so the null check smart-casts it and the progress lambda captures
    // that same non-null value.
    val fraction = progress.fraction
    if (fraction != null) {
        LinearProgressIndicator(
            progress = { fraction },
            modifier = modifier.fillMaxWidth(),
            color = color,
            trackColor = trackColor
        )
    } else {
        // With no progress lambda the indicator animates indefinitely while the fraction is
        // unknown.
        LinearProgressIndicator(
            modifier = modifier.fillMaxWidth(),
            color = color,
            trackColor = trackColor
        )
    }
}
