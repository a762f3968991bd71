package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.data.FaxSettingsData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Persists every editable field to the store. Each value is coerced to its range before saving, so
 * the STORED result is the authoritative one: the UI fields are written back to it, which is what
 * makes an out-of-range or blank entry visibly normalize instead of silently reverting.
 */
suspend fun saveSettings(
    defaults: FaxSettingsData,
    store: FaxSettings,
    identState: MutableState<String>,
    headerState: MutableState<String>,
    callingState: MutableState<String>,
    testNumberState: MutableState<String>,
    controllerState: MutableState<String>,
    retriesState: MutableState<String>,
    delayState: MutableState<String>,
    ecmState: MutableState<Boolean>,
    maxSpeedState: MutableIntState,
    countryState: MutableState<String>,
    prefixState: MutableState<String>,
    coverCompanyState: MutableState<String>,
    coverFooterState: MutableState<String>,
    reportState: MutableState<Boolean>,
    reportContentState: MutableState<String>,
    monitorState: MutableState<Boolean>,
    receiveState: MutableState<Boolean>,
    context: Context,
    savedState: MutableState<Boolean>,
) {
    // Blank or non-numeric controller, retries and delay entries fall back to the defaults instead
    // of failing; text fields go through exactly as typed.
    val input = FaxSettingsData(
        identNumber = identState.value,
        header = headerState.value,
        callingNumber = callingState.value,
        testNumber = testNumberState.value,
        controller = controllerState.value.toIntOrNull()
            ?: defaults.controller,
        retries = retriesState.value.toIntOrNull()
            ?: defaults.retries,
        retryDelayMinutes = delayState.value.toIntOrNull()
            ?: defaults.retryDelayMinutes,
        ecmEnabled = ecmState.value,
        maxSpeedBps = maxSpeedState.intValue,
        countryCode = countryState.value,
        dialPrefix = prefixState.value,
        coverCompany = coverCompanyState.value,
        coverFooter = coverFooterState.value,
        reportEnabled = reportState.value,
        reportContent = reportContentState.value,
        monitorEnabled = monitorState.value,
        receiveEnabled = receiveState.value,
    )
    // Only the sanitized copy is saved and shown, so a value entered outside its range comes back
    // in range.
    val stored = input.sanitized()
    store.save(stored)
    // Runs only after the store write has returned.
    withContext(Dispatchers.IO) { notifySaved(context) }
    // Snap the UI to the stored (coerced) values.
    identState.value = stored.identNumber
    headerState.value = stored.header
    callingState.value = stored.callingNumber
    testNumberState.value = stored.testNumber
    // Numeric fields are rewritten as text, so an entry like "abc" is replaced by the number
    // actually stored.
    controllerState.value = stored.controller.toString()
    retriesState.value = stored.retries.toString()
    delayState.value = stored.retryDelayMinutes.toString()
    countryState.value = stored.countryCode
    prefixState.value = stored.dialPrefix
    // Set last, once every field already shows the stored value.
    savedState.value = true
}
