package com.obbelia.frittenfax.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** Zusatzfarben neben dem Material-Schema: Erfolg, Fehler, Warnung. */
@Immutable
data class FaxColors(
    val success: Color,
    val successContainer: Color,
    val error: Color,
    val warning: Color,
)

/**
 * The set for the current scheme, picked like SendProgress does: a surface below mid luminance is
 * the dark scheme.
 */
val MaterialTheme.faxColors: FaxColors
    @Composable get() =
        if (colorScheme.surface.luminance() < 0.5f) DarkFaxColors else LightFaxColors
