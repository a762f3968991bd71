/*
 * Holds the scan page dialog's fixed labels as composable lambdas, each created once in one shared
 * object.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.obbelia.frittenfax.R

internal object `ComposableSingletons$ScanPageDialogKt` {

    /**
     * This label is row-scoped and drawn in white, as are the cancel and scan-more labels below.
     * The two filter labels keep the default text color.
     */
    internal val `lambda$697637888`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.logo_crop_rotate), color = Color.White)
    }

    /**
     * The filter-choice labels have no row scope, so they fit slots that take a plain composable.
     */
    internal val `lambda$1526473022`: @Composable () -> Unit = {
        Text(stringResource(R.string.scan_filter_document))
    }

    internal val `lambda$1489027943`: @Composable () -> Unit = {
        Text(stringResource(R.string.scan_filter_photo))
    }

    internal val `lambda$-1901479362`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel), color = Color.White)
    }

    internal val `lambda$601255529`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.scan_more), color = Color.White)
    }
}
