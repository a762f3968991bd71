package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
     * Button-style content slots in Material3 take a RowScope receiver, so these lambdas fit those
     * slots directly. The label-only lambdas below have no receiver.
     */
    val outlinedOpenButton: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.mail_settings_open)) }

    val textButtonLogTitle: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.mail_log_title), fontWeight = FontWeight.Bold) }

    /**
     * Each lambda is created once and captures nothing, so every recomposition receives the same
     * instance. The text itself is looked up with stringResource while composing, so it follows
     * the current configuration.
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

    /**
     * The declared type makes this literal composable without its own annotation. The hint content
     * comes from MailGlue.ForwardHint, not from a string resource.
     */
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
     * A shared no-op for optional composable slots, so callers need not build a new empty lambda.
     */
    val emptyLambda: @Composable () -> Unit = @Composable {}
}
