/*
 * Shows the current language code as a tappable label that opens a drop-down listing every
 * language in AppLanguage.ALL, marks the effective one, and calls AppLanguage.set when a different
 * one is picked. The label and the menu share one expanded flag. A tap on the label, or its
 * accessibility click action, sets the flag to true, and dismissing the menu or picking an entry
 * sets it back to false. All of it is drawn under a LocalDensity whose font scale is raised to at
 * least 1.3.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.obbelia.frittenfax.AppLanguage
import com.obbelia.frittenfax.R

/**
 * Compact language switcher. Tapping it opens a small drop-down menu with one entry per
 * supported language; picking another one applies the change immediately
 * (see [AppLanguage.set]) — no confirmation step. The label shows the current language code
 * followed by a `▾` caret so it reads as a selector.
 */
@Composable
fun LanguageToggle(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var expanded by remember { mutableStateOf(false) }
    // The language is read again on every recomposition. The label shows it uppercased, and it is
    // compared with == against each entry of AppLanguage.ALL to decide which item is selected.
    val current = AppLanguage.effective(context)
    val currentDesc = stringResource(R.string.lang_current)
    val switchAction = stringResource(R.string.lang_switch_action)

    // Keep the label and menu at a font scale of at least 1.3, growing further with the
    // user's own font setting.
    val density = LocalDensity.current
    // Only fontScale changes; pixel density is left as is, so dp sizes such as the 48.dp minimum
    // height stay put and only sp text grows. For example, a user scale of 1.0 becomes 1.3, while
    // 1.5 stays 1.5.
    val boostedDensity = Density(
        density = density.density,
        fontScale = density.fontScale.coerceAtLeast(1.3f),
    )

    CompositionLocalProvider(LocalDensity provides boostedDensity) {
        Box(modifier = modifier) {
            Text(
                text = "${current.uppercase()} ▾",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClickLabel = switchAction, role = Role.Button) { expanded = true }
                    .clearAndSetSemantics {
                        // clearAndSetSemantics replaces the Text's own semantics, so a screen
                        // reader announces currentDesc rather than the raw code and caret. For
                        // that reason the role and click action are declared again here.
                        contentDescription = currentDesc
                        role = Role.Button
                        onClick(label = switchAction) {
                            expanded = true
                            // Returning true reports the accessibility action as handled.
                            true
                        }
                    }
                    .wrapContentHeight(Alignment.CenterVertically)
                    .padding(horizontal = 10.dp),
            )

            // Tapping outside the menu or pressing back calls onDismissRequest, which closes the
            // menu without changing the language.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                AppLanguage.ALL.forEach { lang ->
                    val selected = lang == current
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = (if (selected) "✓  " else "     ") +
                                    stringResource(AppLanguage.nameRes(lang)),
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        },
                        onClick = {
                            expanded = false
                            if (!selected) AppLanguage.set(context, lang)
                        },
                        modifier = Modifier.semantics { this.selected = selected },
                    )
                }
            }
        }
    }
}
