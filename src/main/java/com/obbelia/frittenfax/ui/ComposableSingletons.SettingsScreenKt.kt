/*
 * Supplies the fixed content blocks the settings screen places into its slots: one language toggle
 * with end padding, plus Text labels drawn from the settings, logout, cancel and OK string
 * resources. Each block is stored once in a private val and returned by its matching getter, so
 * nothing is rebuilt when a getter is called again. Blocks with a RowScope receiver fit row-based
 * content slots, and the rest fit plain content slots. The object holds no mutable state, and its
 * getters need no particular call order.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R

/**
 * Content lambdas of the settings screen that capture nothing. Each is created once
 * and handed out through its getter, so every composition reuses the same instance.
 */
internal object `ComposableSingletons$SettingsScreenKt` {
    /**
     * LanguageToggle decides its own content; only 8 dp of space is added on its end side, which
     * is the right in left-to-right layouts and the left in right-to-left ones.
     */
    private val `lambda$519094339`: @Composable RowScope.() -> Unit = {
        LanguageToggle(Modifier.padding(end = 8.dp))
    }

    /**
     * stringResource runs each time this lambda is composed, not when the val is created, so one
     * shared instance still shows the text for the current locale and configuration.
     */
    private val `lambda$1844106002`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_ident))
    }

    private val `lambda$1600566239`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_ident_hint))
    }

    private val `lambda$331319177`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_header))
    }

    private val `lambda$-1782159082`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_header_hint))
    }

    private val `lambda$409440266`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_calling))
    }

    private val `lambda$-1704037993`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_calling_hint))
    }

    private val `lambda$487561355`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_test_number))
    }

    private val `lambda$-1625916904`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_test_number_hint))
    }

    /**
     * The RowScope receiver is unused in the body; it is there only so the lambda matches slots
     * whose content type is RowScope.() -> Unit, and it cannot be passed where a plain () -> Unit
     * is expected.
     */
    private val `lambda$-979150230`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_test_send))
    }

    private val `lambda$-893041418`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_country))
    }

    private val `lambda$-599342803`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_prefix))
    }

    private val `lambda$565682444`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_controller))
    }

    private val `lambda$-1547795815`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_controller_hint))
    }

    private val `lambda$836963310`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_ecm_forget))
    }

    private val `lambda$-1469245202`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_retries))
    }

    private val `lambda$1602249573`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_delay))
    }

    private val `lambda$643803533`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_cover_company))
    }

    private val `lambda$-1469674726`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_cover_company_hint))
    }

    private val `lambda$721924622`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_cover_footer))
    }

    private val `lambda$-1391553637`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_cover_footer_hint))
    }

    private val `lambda$-1572712350`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_logo_remove))
    }

    /**
     * Both this RowScope lambda and the plain one at the end of the field list render
     * settings_cover_preview, so editing that resource changes both places at once.
     */
    private val `lambda$1601411297`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_cover_preview))
    }

    private val `lambda$-1523791000`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_save))
    }

    /**
     * The three logout resources are split across two shapes: title and message are plain blocks,
     * while menu_logout has the RowScope shape shared by cancel and ok.
     */
    private val `lambda$667781595`: @Composable () -> Unit = {
        Text(stringResource(R.string.logout_title))
    }

    private val `lambda$970668986`: @Composable () -> Unit = {
        Text(stringResource(R.string.logout_message))
    }

    private val `lambda$-1245599422`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.menu_logout))
    }

    private val `lambda$-639824640`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    private val `lambda$-573532131`: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_cover_preview))
    }

    private val `lambda$1152718980`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }

    /**
     * Each getter returns the stored reference unchanged, so repeated calls yield the identical
     * instance. The getters do not follow the field order, so pair each one with its field by the
     * name inside the backticks.
     */
    fun `getLambda$519094339$app`(): @Composable RowScope.() -> Unit = `lambda$519094339`

    fun `getLambda$-1245599422$app`(): @Composable RowScope.() -> Unit = `lambda$-1245599422`

    fun `getLambda$-1523791000$app`(): @Composable RowScope.() -> Unit = `lambda$-1523791000`

    fun `getLambda$-1572712350$app`(): @Composable RowScope.() -> Unit = `lambda$-1572712350`

    fun `getLambda$-1547795815$app`(): @Composable () -> Unit = `lambda$-1547795815`

    fun `getLambda$-1469674726$app`(): @Composable () -> Unit = `lambda$-1469674726`

    fun `getLambda$-1469245202$app`(): @Composable () -> Unit = `lambda$-1469245202`

    fun `getLambda$-1391553637$app`(): @Composable () -> Unit = `lambda$-1391553637`

    fun `getLambda$-1782159082$app`(): @Composable () -> Unit = `lambda$-1782159082`

    fun `getLambda$-1625916904$app`(): @Composable () -> Unit = `lambda$-1625916904`

    fun `getLambda$-1704037993$app`(): @Composable () -> Unit = `lambda$-1704037993`

    fun `getLambda$-599342803$app`(): @Composable () -> Unit = `lambda$-599342803`

    fun `getLambda$-639824640$app`(): @Composable RowScope.() -> Unit = `lambda$-639824640`

    fun `getLambda$-573532131$app`(): @Composable () -> Unit = `lambda$-573532131`

    fun `getLambda$-979150230$app`(): @Composable RowScope.() -> Unit = `lambda$-979150230`

    fun `getLambda$-893041418$app`(): @Composable () -> Unit = `lambda$-893041418`

    fun `getLambda$1600566239$app`(): @Composable () -> Unit = `lambda$1600566239`

    fun `getLambda$1152718980$app`(): @Composable RowScope.() -> Unit = `lambda$1152718980`

    fun `getLambda$1602249573$app`(): @Composable () -> Unit = `lambda$1602249573`

    fun `getLambda$1601411297$app`(): @Composable RowScope.() -> Unit = `lambda$1601411297`

    fun `getLambda$1844106002$app`(): @Composable () -> Unit = `lambda$1844106002`

    fun `getLambda$331319177$app`(): @Composable () -> Unit = `lambda$331319177`

    fun `getLambda$721924622$app`(): @Composable () -> Unit = `lambda$721924622`

    fun `getLambda$409440266$app`(): @Composable () -> Unit = `lambda$409440266`

    fun `getLambda$487561355$app`(): @Composable () -> Unit = `lambda$487561355`

    fun `getLambda$565682444$app`(): @Composable () -> Unit = `lambda$565682444`

    fun `getLambda$643803533$app`(): @Composable () -> Unit = `lambda$643803533`

    fun `getLambda$667781595$app`(): @Composable () -> Unit = `lambda$667781595`

    fun `getLambda$836963310$app`(): @Composable RowScope.() -> Unit = `lambda$836963310`

    /**
     * Every getter's declared type mirrors its field exactly. Moving a field between the RowScope
     * and plain forms means changing its getter's return type as well, or the file will not
     * compile.
     */
    fun `getLambda$970668986$app`(): @Composable () -> Unit = `lambda$970668986`
}
