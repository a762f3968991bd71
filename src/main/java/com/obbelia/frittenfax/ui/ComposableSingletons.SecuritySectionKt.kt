/*
 * Holds the security section's lock-settings label as one row-scoped composable lambda, created
 * once in a shared object and read from string resources when composed.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.obbelia.frittenfax.R

internal object `ComposableSingletons$SecuritySectionKt` {

    internal val `lambda$387876779`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.lock_open_settings))
    }
}
