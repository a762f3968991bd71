/*
 * Defines the app's fixed brand, light and dark palette colors and combines some of them into one
 * FaxColors set per theme. All are top-level vals, created once and shared by every reader.
 */
package com.obbelia.frittenfax.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Markenfarben (Farbverlauf).
val BrandBlue = Color(0xFF6672A7)
val BrandViolet = Color(0xFF4B5587)
/**
 * The gradient runs from BrandBlue to BrandViolet; LightPrimary and LightSecondary hold the same
 * two ARGB values as separate constants, so changing one pair leaves the other as it is.
 */
val BrandGradient: Brush = Brush.linearGradient(listOf(BrandBlue, BrandViolet))

// Grundpalette — hell
val LightPrimary = Color(0xFF6672A7)
val LightSecondary = Color(0xFF4B5587)
val LightBackground = Color(0xFFF5F6FA)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFECEEF6)
val LightOnSurfaceVariant = Color(0xFF5B6280)
val LightOutlineVariant = Color(0xFFE1E4EE)
val LightError = Color(0xFFC2410C)
val LightSuccess = Color(0xFF15803D)
val LightSuccessContainer = Color(0xFFE5F6EA)
val LightOnSurface = Color(0xFF151A2E)

// Grundpalette — dunkel
val DarkPrimary = Color(0xFFA3ACD9)
val DarkSecondary = Color(0xFFC3C8E8)
val DarkBackground = Color(0xFF0E1019)
val DarkSurface = Color(0xFF171A26)
val DarkSurfaceVariant = Color(0xFF232840)
val DarkOnSurfaceVariant = Color(0xFFA3A9C2)
val DarkOutlineVariant = Color(0xFF282C3E)
val DarkError = Color(0xFFFB923C)
val DarkSuccess = Color(0xFF4ADE80)
val DarkSuccessContainer = Color(0xFF10301D)
val DarkOnSurface = Color(0xFFE7E9F3)

/**
 * The warning color is given inline here instead of as a named palette constant, one value per
 * theme.
 */
val LightFaxColors = FaxColors(
    success = LightSuccess, successContainer = LightSuccessContainer,
    error = LightError, warning = Color(0xFFFFEDE0),
)
val DarkFaxColors = FaxColors(
    success = DarkSuccess, successContainer = DarkSuccessContainer,
    error = DarkError, warning = Color(0xFF3A2410),
)
