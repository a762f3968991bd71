/*
 * Defines the fax settings as a data class with defaults, clamping and a derived modem mask, and
 * persists them in the shared app DataStore under keys named set_*. Reads go through the settings
 * flow, which is built from store.data together with this instance. load takes the first value
 * from that flow. Writes go through DataStore edit transactions. Any key that is absent reads back
 * as the default constructor value, so a fresh install and a store after clear both produce
 * FaxSettingsData().
 */
package com.obbelia.frittenfax.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** Die Faxeinstellungen. */
data class FaxSettingsData(
    /** Faxkennung (CSID/TSI), bis zu 20 Zeichen. */
    val identNumber: String = "",
    /** Kopfzeile auf jeder gesendeten Seite. */
    val header: String = "",
    /** Eigene Rufnummer, von der gesendet wird. */
    val callingNumber: String = "",
    val testNumber: String = "",
    val controller: Int = 5,
    val retries: Int = 3,
    val retryDelayMinutes: Int = 5,
    val ecmEnabled: Boolean = true,
    val maxSpeedBps: Int = 14400,
    val countryCode: String = "49",
    val dialPrefix: String = "",
    val coverCompany: String = "",
    val coverFooter: String = "",
    val reportEnabled: Boolean = false,
    val reportContent: String = "",
    val monitorEnabled: Boolean = false,
    val receiveEnabled: Boolean = false,
) {
    /**
     * Erlaubte Modems als Maske (1 = V.27ter, 2 = V.29, 4 = V.17), nach [maxSpeedBps]:
     * bis 4800 bit/s nur V.27ter, bis 9600 dazu V.29, darüber auch V.17.
     */
    val modems: Int
        get() = when {
            // For example, 4800 gives mask 1, 9600 gives 1 or 2 = 3, and 14400 gives 1 or 2 or 4 =
            // 7.
            maxSpeedBps <= 4800 -> 1
            maxSpeedBps <= 9600 -> 1 or 2
            else -> 1 or 2 or 4
        }

    /** Jeder Wert in seinem Bereich, Texte bereinigt. */
    fun sanitized(): FaxSettingsData = copy(
        identNumber = identNumber.filter { it.isDigit() || it == '+' || it == ' ' }.trim().take(20),
        header = header.replace('\r', ' ').replace('\n', ' ').trim().take(50),
        callingNumber = callingNumber.filter(Char::isDigit),
        testNumber = testNumber.trim(),
        controller = controller.coerceIn(1, 5),
        retries = retries.coerceIn(0, 10),
        retryDelayMinutes = retryDelayMinutes.coerceIn(1, 120),
        maxSpeedBps = SPEEDS.firstOrNull { it >= maxSpeedBps } ?: SPEEDS.last(),
        countryCode = countryCode.filter(Char::isDigit).take(4).ifEmpty { "49" },
        dialPrefix = dialPrefix.filter { it.isDigit() || it == '*' || it == '#' }.take(5),
        coverCompany = cleanBlock(coverCompany),
        coverFooter = cleanBlock(coverFooter),
    )

    /**
     * sanitized rounds maxSpeedBps up to the next value in this list. For example, 5000 becomes
     * 9600, and anything above 14400 becomes 14400.
     */
    companion object {
        /** Wählbare Höchstgeschwindigkeiten in bit/s. */
        val SPEEDS = listOf(4800, 9600, 14400)
    }
}

/** Die Faxeinstellungen im DataStore der App (Schlüssel `set_*`). */
class FaxSettings(context: Context) {

    /**
     * Uses the application context so the instance does not keep a shorter-lived context alive.
     */
    private val store = context.applicationContext.appDataStore

    /** Die Einstellungen, bei jeder Änderung neu. */
    val settings: Flow<FaxSettingsData> = FaxSettingsFlow(store.data, this)

    /**
     * Suspends until the store emits its current preferences, then returns the first mapped value.
     */
    suspend fun load(): FaxSettingsData = settings.first()

    /**
     * Stores the values exactly as passed. Clamping through sanitized is up to the caller.
     */
    suspend fun save(data: FaxSettingsData) {
        store.edit { it.writeSettings(data) }
    }

    suspend fun clear() {
        // Removes only the keys listed in KEYS, so other entries in the shared appDataStore stay.
        // Afterwards toSettings returns the defaults.
        store.edit { prefs -> KEYS.forEach { prefs.remove(it) } }
    }

    /**
     * Values are taken as stored, with no range check. A missing key falls back to the matching
     * default, for example a missing set_country gives "49".
     */
    internal fun toSettings(prefs: Preferences): FaxSettingsData {
        val d = FaxSettingsData()
        return FaxSettingsData(
            identNumber = prefs[IDENT] ?: d.identNumber,
            header = prefs[HEADER] ?: d.header,
            callingNumber = prefs[CALLING] ?: d.callingNumber,
            testNumber = prefs[TEST_NUMBER] ?: d.testNumber,
            controller = prefs[CONTROLLER] ?: d.controller,
            retries = prefs[RETRIES] ?: d.retries,
            retryDelayMinutes = prefs[RETRY_DELAY] ?: d.retryDelayMinutes,
            ecmEnabled = prefs[ECM] ?: d.ecmEnabled,
            maxSpeedBps = prefs[MAX_SPEED] ?: d.maxSpeedBps,
            countryCode = prefs[COUNTRY] ?: d.countryCode,
            dialPrefix = prefs[DIAL_PREFIX] ?: d.dialPrefix,
            coverCompany = prefs[COVER_COMPANY] ?: d.coverCompany,
            coverFooter = prefs[COVER_FOOTER] ?: d.coverFooter,
            reportEnabled = prefs[REPORT] ?: d.reportEnabled,
            reportContent = prefs[REPORT_CONTENT] ?: d.reportContent,
            monitorEnabled = prefs[MONITOR] ?: d.monitorEnabled,
            receiveEnabled = prefs[RECEIVE] ?: d.receiveEnabled,
        )
    }

    companion object {
        val IDENT = stringPreferencesKey("set_ident")
        val HEADER = stringPreferencesKey("set_header")
        val CALLING = stringPreferencesKey("set_calling")
        val TEST_NUMBER = stringPreferencesKey("set_test_number")
        val CONTROLLER = intPreferencesKey("set_controller")
        val RETRIES = intPreferencesKey("set_retries")
        val RETRY_DELAY = intPreferencesKey("set_retry_delay")
        val ECM = booleanPreferencesKey("set_ecm")
        val MAX_SPEED = intPreferencesKey("set_max_speed")
        val COUNTRY = stringPreferencesKey("set_country")
        val DIAL_PREFIX = stringPreferencesKey("set_dial_prefix")
        val COVER_COMPANY = stringPreferencesKey("set_cover_company")
        val COVER_FOOTER = stringPreferencesKey("set_cover_footer")
        val REPORT = booleanPreferencesKey("set_report")
        val REPORT_CONTENT = stringPreferencesKey("set_report_content")
        val MONITOR = booleanPreferencesKey("set_monitor")
        val RECEIVE = booleanPreferencesKey("set_receive")

        /**
         * clear removes only the keys in this list. A new key declared above but not added here
         * would survive clear.
         */
        private val KEYS = listOf(
            IDENT, HEADER, CALLING, TEST_NUMBER, CONTROLLER, RETRIES, RETRY_DELAY, ECM, MAX_SPEED,
            COUNTRY, DIAL_PREFIX, COVER_COMPANY, COVER_FOOTER, REPORT, REPORT_CONTENT, MONITOR, RECEIVE,
        )
    }
}

/**
 * Vereinheitlicht Zeilenumbrüche, entfernt Leerraum am Zeilenende und um den Block
 * und begrenzt auf 300 Zeichen.
 */
private fun cleanBlock(s: String): String =
    s
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .lines()
        .joinToString("\n") { it.trimEnd() }
        .trim()
        .take(300)
