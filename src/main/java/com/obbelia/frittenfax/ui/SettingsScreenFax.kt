package com.obbelia.frittenfax.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.CoverLogo
import com.obbelia.frittenfax.data.EcmMemory
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.license.Feature
import com.obbelia.frittenfax.syncSchedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Die Faxeinstellungen: Kennung, Kopfzeile, Absender- und Testnummer (mit Testfax), Vorwahlen,
 * Übertragung, Deckblatt mit Logo und Vorschau, Sendebericht, Anrufmonitor und Empfang.
 * Gespeichert wird erst mit „Speichern“ ([saveSettings]).
 */
@Composable
fun FaxSettingsSection(modifier: Modifier = Modifier) {
    val context = LocalContext.current.applicationContext
    val store = remember { FaxSettings(context) }
    val defaults = remember { FaxSettingsData() }
    val scope = rememberCoroutineScope()

    val loaded = remember { mutableStateOf(false) }
    val ident = rememberSaveable { mutableStateOf("") }
    val header = rememberSaveable { mutableStateOf("") }
    val calling = rememberSaveable { mutableStateOf("") }
    val testNumber = rememberSaveable { mutableStateOf("") }
    val controller = rememberSaveable { mutableStateOf("") }
    val retries = rememberSaveable { mutableStateOf("") }
    val delay = rememberSaveable { mutableStateOf("") }
    val ecm = rememberSaveable { mutableStateOf(defaults.ecmEnabled) }
    val maxSpeed = rememberSaveable { mutableIntStateOf(defaults.maxSpeedBps) }
    val country = rememberSaveable { mutableStateOf("") }
    val prefix = rememberSaveable { mutableStateOf("") }
    val coverCompany = rememberSaveable { mutableStateOf("") }
    val coverFooter = rememberSaveable { mutableStateOf("") }
    val report = rememberSaveable { mutableStateOf(false) }
    val reportContent = rememberSaveable { mutableStateOf("") }
    val monitor = rememberSaveable { mutableStateOf(false) }
    val receive = rememberSaveable { mutableStateOf(false) }
    val saved = remember { mutableStateOf(false) }
    val hasLogo = remember { mutableStateOf(false) }
    val logoFailed = remember { mutableStateOf(false) }
    val cropSource = remember { mutableStateOf<Bitmap?>(null) }
    val preview = remember { mutableStateOf<Bitmap?>(null) }
    val showPreview = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        val s = store.load()
        ident.value = s.identNumber
        header.value = s.header
        calling.value = s.callingNumber
        testNumber.value = s.testNumber
        controller.value = s.controller.toString()
        retries.value = s.retries.toString()
        delay.value = s.retryDelayMinutes.toString()
        ecm.value = s.ecmEnabled
        maxSpeed.intValue = s.maxSpeedBps
        country.value = s.countryCode
        prefix.value = s.dialPrefix
        coverCompany.value = s.coverCompany
        coverFooter.value = s.coverFooter
        report.value = s.reportEnabled
        reportContent.value = s.reportContent
        monitor.value = s.monitorEnabled
        receive.value = s.receiveEnabled
        hasLogo.value = withContext(Dispatchers.IO) { CoverLogo.exists(context) }
        loaded.value = true
    }
    // Empfang ist eine Einstellung mit dem SIP-Abschnitt und der Kachel: der Schalter folgt dem gespeicherten Wert.
    LaunchedEffect(Unit) { receiveEnabledChanges(context).collect { receive.value = it } }

    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { loadCropSource(context, uri, logoFailed, cropSource) }
    }

    if (!loaded.value) return

    FaxCard(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FaxField(saved, ident, R.string.settings_ident, R.string.settings_ident_hint, KeyboardType.Phone)
            FaxField(saved, header, R.string.settings_header, R.string.settings_header_hint)
            FaxField(saved, calling, R.string.settings_calling, R.string.settings_calling_hint, KeyboardType.Phone)
            FaxField(saved, testNumber, R.string.settings_test_number, R.string.settings_test_number_hint, KeyboardType.Phone)
            OutlinedButton(onClick = {
                scope.launch { sendTestFax(store, context, calling, testNumber) }
            }) { Text(stringResource(R.string.settings_test_send)) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FaxField(saved, country, R.string.settings_country, keyboard = KeyboardType.Number, fieldModifier = Modifier.weight(1f))
                FaxField(saved, prefix, R.string.settings_prefix, keyboard = KeyboardType.Phone, fieldModifier = Modifier.weight(1f))
            }
            FaxField(saved, controller, R.string.settings_controller, R.string.settings_controller_hint, KeyboardType.Number)
            FaxSwitchRow(stringResource(R.string.pc_settings_ecm), ecm, saved)
            TextButton(onClick = {
                scope.launch(Dispatchers.IO) { EcmMemory.of(context).clear() }
            }) { Text(stringResource(R.string.settings_ecm_forget)) }
            Text(stringResource(R.string.pc_settings_speed), style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FaxSettingsData.SPEEDS.forEach { speed ->
                    FaxFilterChip(
                        selected = maxSpeed.intValue == speed,
                        onClick = { maxSpeed.intValue = speed; saved.value = false },
                        label = { Text(speed.toString()) },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FaxField(saved, retries, R.string.settings_retries, keyboard = KeyboardType.Number, fieldModifier = Modifier.weight(1f))
                FaxField(saved, delay, R.string.settings_delay, keyboard = KeyboardType.Number, fieldModifier = Modifier.weight(1f))
            }
            FaxField(saved, coverCompany, R.string.settings_cover_company, R.string.settings_cover_company_hint, singleLine = false)
            FaxField(saved, coverFooter, R.string.settings_cover_footer, R.string.settings_cover_footer_hint, singleLine = false)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { logoPicker.launch("image/*") }) {
                    Text(stringResource(R.string.settings_logo_pick))
                }
                if (hasLogo.value) {
                    TextButton(onClick = {
                        CoverLogo.delete(context)
                        hasLogo.value = false
                    }) { Text(stringResource(R.string.settings_logo_remove)) }
                }
            }
            if (logoFailed.value) {
                Text(
                    stringResource(R.string.settings_logo_failed),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            OutlinedButton(onClick = {
                scope.launch {
                    loadCoverPreview(context, coverCompany, coverFooter, ident, calling, preview)
                    showPreview.value = true
                }
            }) { Text(stringResource(R.string.settings_cover_preview)) }
            FaxSwitchRow(stringResource(R.string.settings_report), report, saved)
            FaxSwitchRow(stringResource(R.string.settings_monitor), monitor, saved)
            // Empfang ist an die Edition gebunden, wie im SIP-Abschnitt: ohne Freischaltung bleibt
            // der Schalter aus und öffnet das Editionsblatt; ein gespeichertes „an“ bleibt.
            val canReceive = editionState().value.allows(Feature.EMPFANG)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.sipfax_receive_title),
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f),
                )
                FeatureHint(Feature.EMPFANG)
                Switch(
                    checked = receive.value && canReceive,
                    onCheckedChange = { on ->
                        if (canReceive) {
                            receive.value = on
                            saved.value = false
                        } else {
                            EditionSheetRequests.show(Feature.EMPFANG)
                        }
                    },
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = {
                    scope.launch {
                        saveSettings(
                            defaults, store, ident, header, calling, testNumber, controller, retries, delay,
                            ecm, maxSpeed, country, prefix, coverCompany, coverFooter, report, reportContent,
                            monitor, receive, context, saved,
                        )
                    }
                }) { Text(stringResource(R.string.settings_save)) }
                if (saved.value) Text(stringResource(R.string.sipfax_saved))
            }
        }
    }

    cropSource.value?.let { source ->
        LogoCropDialog(
            source = source,
            onConfirm = { cut ->
                cropSource.value = null
                scope.launch { refreshLogoState(context, cut, logoFailed, hasLogo) }
            },
            onDismiss = { cropSource.value = null },
        )
    }

    if (showPreview.value) {
        AlertDialog(
            onDismissRequest = { showPreview.value = false },
            title = { Text(stringResource(R.string.settings_cover_preview)) },
            text = {
                preview.value?.let {
                    Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton(onClick = { showPreview.value = false }) { Text(stringResource(R.string.ok)) }
            },
        )
    }
}

/** Ein Textfeld der Faxeinstellungen; jede Änderung nimmt „Gespeichert“ zurück. */
@Composable
private fun FaxField(
    saved: MutableState<Boolean>,
    state: MutableState<String>,
    label: Int,
    hint: Int? = null,
    keyboard: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    fieldModifier: Modifier = Modifier.fillMaxWidth(),
) = OutlinedTextField(
    value = state.value,
    onValueChange = { state.value = it; saved.value = false },
    modifier = fieldModifier,
    label = { Text(stringResource(label)) },
    supportingText = hint?.let { { Text(stringResource(it)) } },
    keyboardOptions = KeyboardOptions(keyboardType = keyboard),
    singleLine = singleLine,
)

@Composable
private fun FaxSwitchRow(title: String, state: MutableState<Boolean>, saved: MutableState<Boolean>) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Switch(checked = state.value, onCheckedChange = { state.value = it; saved.value = false })
    }

/** Nach dem Speichern: Anrufmonitor und Empfang nach den neuen Einstellungen starten oder beenden. */
internal fun notifySaved(context: Context) = syncSchedulers(context)
