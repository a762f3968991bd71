/*
 * Holds composable lambdas that each show one localized string as Text, so callers reuse the same
 * instances on every recomposition.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obbelia.frittenfax.R

internal object SipOnlySetupSingletons {
    /**
     * The RowScope receiver means this lambda fits only slots whose content runs in a row scope.
     */
    val lambda1858945631: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.setup_sip_only))
    }
    val lambda1279348629: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.setup_sip_only_connect))
    }
    /**
     * Without a receiver, this matches slots that take a plain composable lambda.
     */
    val lambda669907135: @Composable () -> Unit = {
        Text(stringResource(R.string.sipfax_server))
    }
    val lambda1633350006: @Composable () -> Unit = {
        Text(stringResource(R.string.sipfax_user))
    }
    val lambda1643120567: @Composable () -> Unit = {
        Text(stringResource(R.string.sipfax_password))
    }
}
