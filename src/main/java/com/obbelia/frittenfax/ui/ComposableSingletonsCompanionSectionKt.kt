package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obbelia.frittenfax.R

// Shared composable content (button labels, dialog titles and fields) for the companion section.
internal object `ComposableSingletons$CompanionSectionKt` {

  /**
   * Each value is built once in this object, so every recomposition reuses the same lambda
   * instance, while stringResource still resolves the text on each composition and follows the
   * current locale.
   */
  internal val `lambda$_2141079072`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ok))
  }

  /**
   * The RowScope receiver fits Material3 button content slots, which lay out their children in a
   * row.
   */
  internal val `lambda$_1595420316`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.companion_rename))
  }

  internal val `lambda$_1301125970`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.companion_enter_code))
  }

  internal val `lambda$250857116`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.companion_check))
  }

  internal val `lambda$1544257633`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.companion_take_license))
  }

  internal val `lambda$1096239985`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.companion_forget))
  }

  // Intentionally empty content
  internal val `lambda$_1430277179`: @Composable () -> Unit = {
  }

  internal val `lambda$_90842456`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ok))
  }

  /**
   * Lambdas without a receiver suit slots such as a dialog title or a text field label.
   */
  internal val `lambda$_656907775`: @Composable () -> Unit = {
    Text(stringResource(R.string.companion_title))
  }

  /**
   * This repeats another OK label as a separate val, so editing one leaves the other call sites
   * unchanged.
   */
  internal val `lambda$_1977318013`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ok))
  }

  internal val `lambda$_1465972086`: @Composable () -> Unit = {
    Text(stringResource(R.string.companion_title))
  }

  internal val `lambda$2095550988`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.companion_pair))
  }

  internal val `lambda$592452682`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  internal val `lambda$1529485669`: @Composable () -> Unit = {
    Text(stringResource(R.string.companion_title))
  }

  internal val `lambda$216944305`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.companion_forget))
  }

  internal val `lambda$_1833464593`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  internal val `lambda$_852997110`: @Composable () -> Unit = {
    Text(stringResource(R.string.companion_title))
  }

  internal val `lambda$_1077152087`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.settings_save))
  }

  internal val `lambda$_130114201`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  internal val `lambda$1501299138`: @Composable () -> Unit = {
    Text(stringResource(R.string.companion_rename_title))
  }

  internal val `lambda$1849726767`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.companion_pair))
  }

  internal val `lambda$1420068461`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  internal val `lambda$1545224200`: @Composable () -> Unit = {
    Text(stringResource(R.string.companion_enter_code))
  }

  /**
   * Resolved from resources, unlike the literal placeholder that follows, which stays the same in
   * every locale.
   */
  internal val `lambda$_813278441`: @Composable () -> Unit = {
    Text(stringResource(R.string.companion_address))
  }

  // Placeholder shown in the address field
  internal val `lambda$739808920`: @Composable () -> Unit = {
    Text("192.168.178.20:8382")
  }

  /**
   * As with the address field, only this text is localized and the placeholder below is fixed.
   */
  internal val `lambda$_2131227776`: @Composable () -> Unit = {
    Text(stringResource(R.string.companion_code))
  }

  // Placeholder shown in the code field
  internal val `lambda$32074433`: @Composable () -> Unit = {
    Text("K7QF-2MXR-9TBD-4HWN")
  }
}
