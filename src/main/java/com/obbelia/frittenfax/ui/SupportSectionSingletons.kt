/*
 * Holds shared composable lambdas: localized text labels, an empty block and a progress spinner,
 * each created once in the object.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obbelia.frittenfax.R

internal object SupportSectionSingletons {
    /**
     * Draws nothing, for slots that require a composable but should stay empty.
     */
    val lambda1928176383: @Composable () -> Unit = {
    }
    val lambda377641883: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    val lambda838431235: @Composable () -> Unit = {
        Text(stringResource(R.string.support_diagnose))
    }
    val lambda1325693849: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.support_share))
    }
    /**
     * With no progress value given, the indicator spins indefinitely.
     */
    val lambda565994948: @Composable () -> Unit = {
        CircularProgressIndicator()
    }
}
