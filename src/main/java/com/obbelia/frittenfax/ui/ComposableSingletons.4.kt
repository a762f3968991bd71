package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.obbelia.frittenfax.R

/**
 * Each lambda is built once and shared, so every caller gets the same instance on each
 * recomposition. The key passed in equals the number in the property name, where a leading
 * underscore stands for a minus sign.
 */
internal object ComposableSingletons {

  /**
   * The RowScope receiver means these bodies run inside a row-scoped slot and can use RowScope
   * modifiers.
   */
  internal val lambda_338875087: @Composable() (RowScope.() -> Unit) =
    composableLambdaInstance(-338875087, false) {
      Text(stringResource(R.string.mail_action_long))

    }

  internal val lambda1462012895: @Composable() (RowScope.() -> Unit) =
    composableLambdaInstance(1462012895, false) {
      Text(stringResource(R.string.pe_after_other))

    }

  internal val lambda_426492303: @Composable() (RowScope.() -> Unit) =
    composableLambdaInstance(-426492303, false) {
      Text(stringResource(R.string.pe_after_discard))

    }

  internal val lambda_1617520554: @Composable() (RowScope.() -> Unit) =
    composableLambdaInstance(-1617520554, false) {
      Text(stringResource(R.string.save_as))

    }

  internal val lambda_969293097: @Composable() (RowScope.() -> Unit) =
    composableLambdaInstance(-969293097, false) {
      Text(stringResource(R.string.pe_after_share))

    }

  internal val lambda_2140936466: @Composable() (RowScope.() -> Unit) =
    composableLambdaInstance(-2140936466, false) {
      Text(stringResource(R.string.reply_replace_ok))

    }

  /**
   * No receiver, so this fits a plain composable slot.
   */
  internal val lambda_2082598538: @Composable() () -> Unit = composableLambdaInstance(-2082598538, false) {
    Text(stringResource(R.string.pe_after_title))

  }

  internal val lambda1773243254: @Composable() () -> Unit = composableLambdaInstance(1773243254, false) {
    Text(stringResource(R.string.reply_replace_text))

  }

  /**
   * Empty body: invoking it emits nothing.
   */
  internal val lambda1522712434: @Composable() () -> Unit = composableLambdaInstance(1522712434, false) {
  }

  internal val lambda186225904: @Composable() (RowScope.() -> Unit) =
    composableLambdaInstance(186225904, false) {
      Text(stringResource(R.string.cancel))

    }

  internal val lambda609662069: @Composable() () -> Unit = composableLambdaInstance(609662069, false) {
    Text(stringResource(R.string.reply_replace_title))

  }
}
