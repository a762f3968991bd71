/*
 * Holds the top bar's fixed row content, an empty row and a close label, as composable lambdas
 * created once in one shared object.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.obbelia.frittenfax.R

internal object `ComposableSingletons$ScreenTopBarKt` {

    // Empty row content.
    internal val `lambda$1233785784`: @Composable RowScope.() -> Unit = {}

    internal val `lambda$219453127`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.close))
    }
}
