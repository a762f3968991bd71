/*
 * Supplies the three row-scoped action labels for QualityDialog as shared composable lambdas, each
 * reading its text from string resources when composed.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obbelia.frittenfax.R

/** Beschriftungen der Aktionen im [QualityDialog]. */
internal object `ComposableSingletons$QualityDialogKt` {
  val `resetText`: @Composable RowScope.() -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.quality_reset))
  }
  val `cancelText`: @Composable RowScope.() -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.cancel))
  }
  /**
   * Keeps the label on one line. Because soft wrapping is off, text that is too long is cut at the
   * edge instead of wrapping.
   */
  val `applyText`: @Composable RowScope.() -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.quality_apply), maxLines = 1, softWrap = false)
  }
}
