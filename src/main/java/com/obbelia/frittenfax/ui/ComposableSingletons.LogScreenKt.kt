/*
 * Holds one shared instance of each composable text lambda in a single object, so a slot can be
 * handed the same lambda object each time instead of a new one. Each value reads a string resource
 * through stringResource, so the shown text follows the current locale and configuration. Values
 * with a RowScope receiver fit row content slots such as Material3 button bodies, while the
 * receiverless ones fit plain composable slots. Nothing here holds mutable state, and every value
 * is built once, when the object is first used.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.obbelia.frittenfax.R

internal object `ComposableSingletons$LogScreenKt` {
    /**
     * The first argument is the key that composableLambdaInstance uses to identify this lambda,
     * and each key in this object is distinct. The false argument is its tracked flag.
     */
    internal val `lambda$-1367721293`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(-1367721293, false) { Text(stringResource(R.string.cancel)) }

    internal val `lambda$-1840060939`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(-1840060939, false) { Text(stringResource(R.string.reply_replace_ok)) }

    /**
     * This value takes no receiver, unlike the RowScope values above, so it fits any plain
     * composable slot.
     */
    internal val `lambda$1675285006`: @Composable (() -> Unit) =
        composableLambdaInstance(1675285006, false) { Text(stringResource(R.string.reply_replace_title)) }

    /**
     * Each receiverless value from here to the resend_replace_text one renders exactly one
     * resource string with default Text styling.
     */
    internal val `lambda$1094793888`: @Composable (() -> Unit) =
        composableLambdaInstance(1094793888, false) { Text(stringResource(R.string.filter_all)) }

    internal val `lambda$753159895`: @Composable (() -> Unit) =
        composableLambdaInstance(753159895, false) { Text(stringResource(R.string.filter_week)) }

    internal val `lambda$-202766503`: @Composable (() -> Unit) =
        composableLambdaInstance(-202766503, false) { Text(stringResource(R.string.sent_filter_box)) }

    internal val `lambda$275196696`: @Composable (() -> Unit) =
        composableLambdaInstance(275196696, false) { Text(stringResource(R.string.sent_filter_failed)) }

    internal val `lambda$133697087`: @Composable (() -> Unit) =
        composableLambdaInstance(133697087, false) { Text(stringResource(R.string.sent_search)) }

    internal val `lambda$1911454829`: @Composable (() -> Unit) =
        composableLambdaInstance(1911454829, false) { Text(stringResource(R.string.resend_replace_text)) }

    /**
     * From here to the end, every value sets FontWeight.Bold on its text, so these labels render
     * heavier than the unstyled ones above.
     */
    internal val `lambda$911505036`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(911505036, false) {
            Text(stringResource(R.string.pe_edit), fontWeight = FontWeight.Bold)
        }

    internal val `lambda$1606510569`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(1606510569, false) {
            Text(stringResource(R.string.job_remove), fontWeight = FontWeight.Bold)
        }

    internal val `lambda$631077096`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(631077096, false) {
            Text(stringResource(R.string.job_resend), fontWeight = FontWeight.Bold)
        }

    internal val `lambda$1136490211`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(1136490211, false) {
            Text(stringResource(R.string.sent_box_view), fontWeight = FontWeight.Bold)
        }

    internal val `lambda$1143173547`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(1143173547, false) {
            Text(stringResource(R.string.sent_box_forward), fontWeight = FontWeight.Bold)
        }

    internal val `lambda$1374842058`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(1374842058, false) {
            Text(stringResource(R.string.mail_action), fontWeight = FontWeight.Bold)
        }

    internal val `lambda$-1077687939`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(-1077687939, false) {
            Text(stringResource(R.string.job_report), fontWeight = FontWeight.Bold)
        }

    /**
     * Renders the same resource and weight as the job_resend value above, but it is a separate
     * instance under its own key, so the two are different objects.
     */
    internal val `lambda$-1347191035`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(-1347191035, false) {
            Text(stringResource(R.string.job_resend), fontWeight = FontWeight.Bold)
        }

    internal val `lambda$-841590452`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(-841590452, false) {
            Text(stringResource(R.string.mail_log_title), fontWeight = FontWeight.Bold)
        }

    /**
     * This value and the next two repeat the resources of earlier bold values (pe_edit,
     * mail_action, job_remove), each under a new key.
     */
    internal val `lambda$395032806`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(395032806, false) {
            Text(stringResource(R.string.pe_edit), fontWeight = FontWeight.Bold)
        }

    internal val `lambda$1205552420`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(1205552420, false) {
            Text(stringResource(R.string.mail_action), fontWeight = FontWeight.Bold)
        }

    internal val `lambda$104701560`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(104701560, false) {
            Text(stringResource(R.string.job_remove), fontWeight = FontWeight.Bold)
        }

    /**
     * Renders send_cancel in bold, which is a different resource from the cancel string shown
     * unstyled by the first value.
     */
    internal val `lambda$854147233`: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(854147233, false) {
            Text(stringResource(R.string.send_cancel), fontWeight = FontWeight.Bold)
        }
}
