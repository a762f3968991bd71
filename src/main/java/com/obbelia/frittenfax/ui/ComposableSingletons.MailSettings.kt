/*
 * Keeps fixed UI labels as composable lambdas in one singleton object, so each caller that passes
 * one into a Compose slot reuses the same instance across recompositions. Apart from forwardHint
 * and the two empty entries, each entry draws a single Text. That Text gets its string from an
 * Android string resource when it is composed. Entries with a RowScope receiver match the content
 * slot of Material3 buttons, and the receiver-less ones fit label, title and text slots.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.mail.MailGlue

/**
 * Zustandslose Composable-Lambdas (Beschriftungen und Button-Inhalte)
 * für den Mail-Einstellungsbereich.
 */
internal object ComposableSingletons {
    /**
     * The label is looked up with stringResource on every composition rather than once, so it
     * follows the current locale and configuration.
     */
    val outlinedOpenButton: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.mail_settings_open)) }

    /**
     * One of three entries drawn in bold, together with logDeleteButton and saveButton; all the
     * others use the theme's default weight.
     */
    val textButtonLogTitle: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.mail_log_title), fontWeight = FontWeight.Bold) }

    /**
     * With no RowScope receiver, this and the similar entries below can go into slots that take a
     * plain composable, such as a text field label or dialog text.
     */
    val settingsMailFromText: @Composable () -> Unit =
        @Composable { Text(stringResource(R.string.settings_mail_from)) }

    val hostText: @Composable () -> Unit =
        @Composable { Text(stringResource(R.string.settings_mail_host)) }

    val portText: @Composable () -> Unit =
        @Composable { Text(stringResource(R.string.settings_mail_port)) }

    val userText: @Composable () -> Unit =
        @Composable { Text(stringResource(R.string.settings_mail_user)) }

    val passwordText: @Composable () -> Unit =
        @Composable { Text(stringResource(R.string.settings_mail_password)) }

    val outlinedTestButton: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.settings_mail_test))
        }

    val forwardHint: @Composable () -> Unit = { MailGlue.ForwardHint() }

    val toText: @Composable () -> Unit =
        @Composable { Text(stringResource(R.string.settings_mail_to)) }

    val privacyTitleText: @Composable () -> Unit =
        @Composable { Text(stringResource(R.string.settings_mail_privacy_title)) }

    val privacyText: @Composable () -> Unit =
        @Composable { Text(stringResource(R.string.settings_mail_privacy)) }

    val privacyOkButton: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.settings_mail_privacy_ok)) }

    val keepEditingButton: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.mail_keep_editing)) }

    val senderNameText: @Composable () -> Unit =
        @Composable { Text(stringResource(R.string.mail_sender_name)) }

    val signatureText: @Composable () -> Unit =
        @Composable { Text(stringResource(R.string.mail_signature)) }

    val replyToText: @Composable () -> Unit =
        @Composable { Text(stringResource(R.string.mail_reply_to)) }

    val noticeText: @Composable () -> Unit =
        @Composable { Text(stringResource(R.string.mail_notice_text)) }

    val logDeleteButton: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.mail_log_delete), fontWeight = FontWeight.Bold) }

    val saveButton: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.mail_settings_save), fontWeight = FontWeight.Bold) }

    /**
     * Emits no UI at all, for slots that must be filled but should show nothing.
     */
    val emptyLambda: @Composable () -> Unit = @Composable {}


  /**
   * From here on, entries are built with composableLambdaInstance and a fixed integer key instead
   * of plain literals. Each block captures no outside state, so it can live for the object's whole
   * lifetime.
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

  internal val lambda_2082598538: @Composable() () -> Unit = composableLambdaInstance(-2082598538, false) {
    Text(stringResource(R.string.pe_after_title))

  }

  internal val lambda1773243254: @Composable() () -> Unit = composableLambdaInstance(1773243254, false) {
    Text(stringResource(R.string.reply_replace_text))

  }

  /**
   * Like emptyLambda, this block emits nothing.
   */
  internal val lambda1522712434: @Composable() () -> Unit = composableLambdaInstance(1522712434, false) {
  }

  /**
   * Uses a generic cancel string rather than one of the mail-specific resources.
   */
  internal val lambda186225904: @Composable() (RowScope.() -> Unit) =
    composableLambdaInstance(186225904, false) {
      Text(stringResource(R.string.cancel))

    }

  internal val lambda609662069: @Composable() () -> Unit = composableLambdaInstance(609662069, false) {
    Text(stringResource(R.string.reply_replace_title))

  }
}
