/*
 * Keeps the recipient screen's fixed labels and its check icon as composable lambdas held in one
 * object. Each one is created once, when the object initializes, and the same instance is shared
 * by every use. Each text is read from string resources when it is composed, so it follows the
 * current locale.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ui.theme.FaxIcons

internal object `ComposableSingletons$RecipientScreenKt` {

    internal val `lambda$-520721519`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rec_import))
    }

    internal val `lambda$-306904376`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rec_export))
    }

    internal val `lambda$1205459690`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.rec_contacts_allow))
    }

    /**
     * Unlike the three lambdas above, this one has no row scope, so it fits a slot that takes a
     * plain composable.
     */
    internal val `lambda$-1442333253`: @Composable () -> Unit = {
        Text(stringResource(R.string.rec_search))
    }

    // The string serves as the icon's accessibility description.
    internal val `lambda$-767378267`: @Composable () -> Unit = {
        FaxIcon(FaxIcons.check, stringResource(R.string.rec_chosen), tint = MaterialTheme.colorScheme.primary)
    }
}
