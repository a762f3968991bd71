/*
 * Holds ready-made composable lambdas that each render a single Text, so callers can pass the same
 * instance into a slot instead of building a new lambda each time. The ones typed with a RowScope
 * receiver fit button-content slots, and the plain () -> Unit ones fit slots without a receiver.
 * All values are created once, when the object is first used, and hold no state.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obbelia.frittenfax.R

/**
 * ComposableSingletons — interne Klasse, die als Ablage für wiederverwendbare
 *  Compose-Lambda-Instanzen dient, um Neuerstellungen zu vermeiden.
 */
internal object `ComposableSingletons$SenderProfilesUiKt` {
    /** Inhalt eines TextButton. */
    internal val `lambda$605289637`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.pe_edit))
    }

    /** Inhalt eines TextButton: Papierkorb-Symbol. */
    internal val `lambda$_1880237298`: @Composable RowScope.() -> Unit = {
        Text(text = "\uD83D\uDDD1")
    }

    /** Inhalt eines OutlinedButton. */
    internal val `lambda$_1546906959`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.sp_new))
    }

    /** Inhalt eines Button. */
    internal val `lambda$_652615260`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.tpl_save_ok))
    }

    /** Inhalt eines TextButton. */
    internal val `lambda$_835056971`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    /**
     * From here on the lambdas have no RowScope receiver, so they cannot be passed where button
     * content is expected, and vice versa. stringResource resolves the text at composition time,
     * so it follows the current locale.
     */
    internal val `lambda$_1962054177`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.sp_name))
    }

    internal val `lambda$_986789006`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.sp_name_hint))
    }

    internal val `lambda$382317192`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_calling))
    }

    internal val `lambda$1309275995`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.sp_empty_default))
    }

    internal val `lambda$_505720345`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_header))
    }

    internal val `lambda$_1393757882`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_ident))
    }

    internal val `lambda$186383555`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.sp_cover_none))
    }

    /** Inhalt eines TextButton. */
    internal val `lambda$_115799942`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.sp_new_from_send))
    }

    internal val `lambda$_608193988`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.sp_standard))
    }

    /**
     * This renders the same resource as lambda$_115799942, but it needs its own instance because
     * its type has no RowScope receiver.
     */
    internal val `lambda$_130998541`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.sp_new_from_send))
    }
}
