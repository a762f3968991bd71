/*
 * Wraps the Material3 FilterChip so a selected chip shows a check icon. A selected pro chip uses
 * the secondary container colour instead of the primary one. An optional label colour replaces the
 * default colours of the label and the icon.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import com.obbelia.frittenfax.ui.theme.FaxIcons

/**
 * Filter-Chip der App: gewählt mit Häkchen. [pro] markiert einen Chip für eine bezahlte Funktion
 * (gewählt in der Sekundärfarbe); [labelColor] für Chips auf dunklem Grund (Kamerabild).
 */
@Composable
fun FaxFilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    pro: Boolean = false,
    labelColor: Color = Color.Unspecified,
    label: @Composable () -> Unit,
) {
    // The defaults serve as a fallback: Color.Unspecified keeps the theme's label and icon
    // colours, while Color.White turns both the label and the check icon white.
    val defaults = FilterChipDefaults.filterChipColors()
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = label,
        modifier = modifier,
        leadingIcon = if (selected) {
            { FaxIcon(FaxIcons.check, null, Modifier.size(FilterChipDefaults.IconSize)) }
        } else null,
        colors = FilterChipDefaults.filterChipColors(
            labelColor = labelColor.takeOrElse { defaults.labelColor },
            iconColor = labelColor.takeOrElse { defaults.leadingIconColor },
            selectedContainerColor = if (pro) MaterialTheme.colorScheme.secondaryContainer
                else MaterialTheme.colorScheme.primaryContainer,
        ),
    )
}
