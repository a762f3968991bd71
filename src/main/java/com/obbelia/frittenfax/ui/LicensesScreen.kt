/*
 * Renders an about and licenses screen as one scrolling list: a header with app name, version,
 * edition label and notices, then the app's own terms, then one row per bundled component. Tapping
 * any row stores that entry in the `shown` state, and while it is non-null LicenseDialog is drawn;
 * dismissing sets it back to null. The dialog loads the entry's license text from the app's assets
 * on an IO thread and, if the entry has a url, shows it and offers a button that opens it in
 * another app. OWN_TERMS and COMPONENTS are fixed data made of string resource ids, asset file
 * names and urls.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.license.Edition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lizenzseite: zuerst App-Name, Version, Edition und Hinweise, dann die
 * eigenen Lizenzbedingungen, danach die genutzten Komponenten mit Lizenz,
 * Quellcode-Angebot und dem Volltext ihrer Lizenz aus assets/licenses.
 */
@Composable
fun LicensesScreen(onClose: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Computed once and kept across recompositions; if getPackageInfo throws or versionName is
    // null, the version falls back to an empty string, so the version line is still formatted.
    val version = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: ""
    }
    // Holds the entry whose dialog is open, or null for none; plain remember keeps it across
    // recomposition but not across a configuration change.
    var shown by remember { mutableStateOf<Component?>(null) }
    Column(modifier.fillMaxSize()) {
        ScreenTopBar(stringResource(R.string.about_title), onClose)
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        stringResource(R.string.app_name),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // Read through a State delegate, so the label below recomposes when the
                    // edition changes.
                    val edition by editionState()
                    // Order decides the label: the demo check comes first, so a demo with edition
                    // BUSINESS shows the demo label; Business is tested before Pro; any other
                    // edition shows ad status instead of an edition name.
                    val editionLabel = when {
                        edition.demo -> stringResource(R.string.edition_short_demo)
                        edition.edition == Edition.BUSINESS -> stringResource(R.string.edition_short_business)
                        edition.edition == Edition.PRO -> stringResource(R.string.edition_short_pro)
                        else -> stringResource(
                            if (edition.isAdFree) R.string.about_ads_free else R.string.about_ads_on,
                        )
                    }
                    // Version and edition label are joined with a middle dot, e.g. the formatted
                    // version, then " · ", then the Pro label.
                    Text(
                        stringResource(R.string.about_version, version) + " \u00b7 " + editionLabel,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The store placeholder is always filled with the fixed text "web".
                    Text(
                        stringResource(R.string.about_store, "web"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        stringResource(R.string.about_copyright),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        stringResource(R.string.about_lgpl_notice),
                        modifier = Modifier.padding(top = 12.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        stringResource(R.string.about_trademark),
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                HorizontalDivider()
            }
            // The app's own terms always come first, above the third-party components.
            item {
                ListItem(
                    overlineContent = { Text(stringResource(OWN_TERMS.license)) },
                    headlineContent = { Text(stringResource(OWN_TERMS.name)) },
                    supportingContent = { Text(stringResource(OWN_TERMS.note)) },
                    modifier = Modifier.clickable { shown = OWN_TERMS },
                )
                HorizontalDivider()
            }
            // Each component gets the same row layout as the own terms, and tapping it selects
            // that component for the dialog.
            items(COMPONENTS) { c ->
                ListItem(
                    overlineContent = { Text(stringResource(c.license)) },
                    headlineContent = { Text(stringResource(c.name)) },
                    supportingContent = { Text(stringResource(c.note)) },
                    modifier = Modifier.clickable { shown = c },
                )
                HorizontalDivider()
            }
        }
    }
    // Drawn outside the list and only while an entry is selected; the dismiss callback clearing
    // `shown` is what removes the dialog.
    shown?.let { c ->
        LicenseDialog(c, context, onDismiss = { shown = null })
    }
}

/**
 * The empty url hides both the source line and the source button in the dialog, so only the asset
 * text is shown.
 */
private val OWN_TERMS = Component(
    name = R.string.lic_own,
    license = R.string.lic_own_license,
    note = R.string.lic_own_note,
    textAsset = "FrittenFax-Lizenzbedingungen.txt",
    url = "",
)

/**
 * A null textAsset means the dialog shows no full text, only the url line; one asset file may
 * serve several entries with the same license.
 */
private val COMPONENTS = listOf(
    Component(
        R.string.lic_spandsp,
        R.string.lic_lgpl,
        R.string.lic_spandsp_note,
        "LGPL-2.1.txt",
        "https://source.example/drittquellen/",
    ),
    Component(
        R.string.lic_libtiff,
        R.string.lic_libtiff_license,
        R.string.lic_libtiff_note,
        "libtiff.txt",
        "https://libtiff.gitlab.io/libtiff/",
    ),
    Component(
        R.string.lic_androidx,
        R.string.lic_apache,
        R.string.lic_androidx_note,
        "Apache-2.0.txt",
        "https://developer.android.com/jetpack",
    ),
    Component(
        R.string.lic_smbj,
        R.string.lic_apache,
        R.string.lic_smbj_note,
        "Apache-2.0.txt",
        "https://github.com/hierynomus/smbj",
    ),
    Component(
        R.string.lic_bouncy,
        R.string.lic_mit,
        R.string.lic_bouncy_note,
        "BouncyCastle.txt",
        "https://www.bouncycastle.org/",
    ),
    Component(
        R.string.lic_mlkit,
        R.string.lic_google_terms,
        R.string.lic_mlkit_note,
        null,
        "https://developers.google.com/ml-kit/terms",
    ),
    Component(
        R.string.lic_code_scanner,
        R.string.lic_google_terms,
        R.string.lic_code_scanner_note,
        null,
        "https://developers.google.com/ml-kit/terms",
    ),
    Component(
        R.string.lic_ads,
        R.string.lic_google_terms,
        R.string.lic_ads_note,
        null,
        "https://developers.google.com/admob/terms",
    ),
    Component(
        R.string.lic_ump,
        R.string.lic_google_terms,
        R.string.lic_ump_note,
        null,
        "https://developers.google.com/admob/ump/android/quick-start",
    ),
) + emptyList()

/**
 * Shows one entry's name, optional url line, full license text and buttons; the text starts as
 * null and is filled in asynchronously once the dialog is on screen.
 */
@Composable
private fun LicenseDialog(c: Component, context: Context, onDismiss: () -> Unit) {
    // Volltext nur aus dem eigenen Paket, nie aus dem Netz.
    var text by remember(c) { mutableStateOf<String?>(null) }
    // Keyed on the entry, so selecting another entry restarts loading, and `text` (remembered with
    // the same key) starts again at null.
    LaunchedEffect(c) {
        // The asset is read on the IO dispatcher, and the result is assigned back to state after
        // withContext returns.
        text = withContext(Dispatchers.IO) {
            // A missing asset name or any read failure yields an empty string rather than an
            // error.
            c.textAsset?.let { asset ->
                runCatching {
                    // Assets are looked up under the licenses folder; use closes the reader even
                    // if reading fails.
                    context.assets.open("licenses/$asset").bufferedReader().use { it.readText() }
                }.getOrNull()
            } ?: ""
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(c.name)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The url line appears only when a url is set.
                if (c.url.isNotEmpty()) {
                    Text(
                        stringResource(R.string.lic_source, c.url),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Copied into a local val because a delegated var cannot be smart-cast after the
                // null check.
                val body = text
                // Both null (still loading) and empty (no asset or failed read) hide the body;
                // there is no loading indicator.
                if (!body.isNullOrEmpty()) {
                    Text(
                        body,
                        modifier = Modifier.padding(top = 12.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            if (c.url.isNotEmpty()) {
                // Uses the dismiss slot for the source button, so tapping it opens the url but
                // leaves the dialog open.
                TextButton(onClick = {
                    runCatching {
                        // NEW_TASK is added because the context need not be an Activity;
                        // runCatching swallows the failure when no app can open the url, so the
                        // tap then does nothing.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, c.url.toUri())
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }) { Text(stringResource(R.string.lic_source_button)) }
            }
        },
    )
}
