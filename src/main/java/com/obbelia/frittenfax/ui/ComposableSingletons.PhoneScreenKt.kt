/*
 * Holds fixed composable lambdas for the phone screen's icons and labels as values of one object,
 * so each piece of slot content exists once and is shared. Each lambda looks up its text with
 * stringResource when it is composed, so labels follow the current locale. Lambdas with a RowScope
 * receiver fit only row-scoped slots, while the plain () -> Unit ones fit ordinary label and
 * placeholder slots. No state is shared between them, and they can be used in any order.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ui.theme.FaxIcons

/** Composable-Lambdas des Telefon-Bildschirms (Wähltastatur, Anruf und SIP-Einstellungen). */
internal object `ComposableSingletons$PhoneScreenKt` {
  /**
   * Passes no modifier or tint, so FaxIcon's own default values for those parameters apply.
   */
  val `deleteIcon`: @Composable () -> Unit = {
    FaxIcon(
      icon = FaxIcons.backspace,
      contentDescription = androidx.compose.ui.res.stringResource(R.string.phone_delete),
    )
  }
  /**
   * Arguments are positional: icon, content description, a 34 dp size modifier and a white tint.
   * Their order must match FaxIcon's parameter order.
   */
  val `hangupIcon`: @Composable RowScope.() -> Unit = {
    FaxIcon(
      FaxIcons.callEnd,
      androidx.compose.ui.res.stringResource(R.string.phone_hangup),
      Modifier.size(34.dp),
      Color.White,
    )
  }
  val `closeText`: @Composable RowScope.() -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.close))
  }
  /**
   * Uses the same 34 dp size and white tint as hangupIcon, so the call and hang-up icons look
   * alike.
   */
  val `callIcon`: @Composable RowScope.() -> Unit = {
    FaxIcon(
      FaxIcons.phone,
      androidx.compose.ui.res.stringResource(R.string.phone_call),
      Modifier.size(34.dp),
      Color.White,
    )
  }
  val `callingSettingsText`: @Composable () -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.phone_settings_calling))
  }
  val `sipServerText`: @Composable () -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.phone_sip_server))
  }
  /**
   * The placeholder is a literal rather than a string resource, so it is never translated.
   */
  val `sipServerPlaceholder`: @Composable () -> Unit = {
    Text("fritz.box")
  }
  val `sipUserText`: @Composable () -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.phone_sip_user))
  }
  val `sipPasswordText`: @Composable () -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.phone_sip_password))
  }
  val `sipAuthUserText`: @Composable () -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.phone_sip_auth_user))
  }
  val `sipProxyText`: @Composable () -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.phone_sip_proxy))
  }
  /**
   * Unlike the other SIP labels, which use phone_ resources, this one reads a settings_ resource.
   */
  val `sipNameText`: @Composable () -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.settings_sip_name))
  }
  val `sipNameHelpText`: @Composable () -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.help_sip_name))
  }
  val `hideCodeText`: @Composable () -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.settings_hide_code))
  }
  val `saveText`: @Composable RowScope.() -> Unit = {
    Text(androidx.compose.ui.res.stringResource(R.string.settings_save))
  }
}
