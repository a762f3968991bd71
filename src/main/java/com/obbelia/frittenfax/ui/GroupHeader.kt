/*
 * Turns a DayGroup into a list subheading: fixed strings for today and yesterday, a localized
 * weekday with date for single days, and month with year for older months. The text is marked as
 * an accessibility heading.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.DayGroup
import java.time.format.DateTimeFormatter

/** Zwischenüberschrift einer Liste: heute, gestern, ein Wochentag oder ein Monat. */
@Composable
fun GroupHeader(group: DayGroup) {
    // The first locale of the current configuration is used, so weekday and month names follow the
    // device language. Because the value is read from LocalConfiguration, the header recomposes
    // when the configuration changes.
    val locale = LocalConfiguration.current.locales[0]
    // "EEEE, d. MMMM" gives the full weekday, the day number with a dot and the full month name.
    // "LLLL" is the standalone month form, which some languages inflect differently from the MMMM
    // form used inside a date.
    val text = when (group) {
        DayGroup.Today -> stringResource(R.string.group_today)
        DayGroup.Yesterday -> stringResource(R.string.group_yesterday)
        is DayGroup.Day -> group.date.format(DateTimeFormatter.ofPattern("EEEE, d. MMMM", locale))
        is DayGroup.Month -> group.month.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale))
    }
    // heading() semantics lets screen readers jump from one day group to the next.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 2.dp).semantics { heading() },
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
