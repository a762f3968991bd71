package com.obbelia.frittenfax.data

import androidx.datastore.preferences.core.MutablePreferences

// Writes every settings field into the mutable preferences.
internal fun MutablePreferences.writeSettings(s: FaxSettingsData) {
    set(FaxSettings.IDENT, s.identNumber)
    set(FaxSettings.HEADER, s.header)
    set(FaxSettings.CALLING, s.callingNumber)
    set(FaxSettings.TEST_NUMBER, s.testNumber)
    set(FaxSettings.CONTROLLER, s.controller)
    set(FaxSettings.RETRIES, s.retries)
    set(FaxSettings.RETRY_DELAY, s.retryDelayMinutes)
    set(FaxSettings.ECM, s.ecmEnabled)
    set(FaxSettings.MAX_SPEED, s.maxSpeedBps)
    set(FaxSettings.COUNTRY, s.countryCode)
    set(FaxSettings.DIAL_PREFIX, s.dialPrefix)
    set(FaxSettings.COVER_COMPANY, s.coverCompany)
    set(FaxSettings.COVER_FOOTER, s.coverFooter)
    set(FaxSettings.REPORT, s.reportEnabled)
    set(FaxSettings.REPORT_CONTENT, s.reportContent)
    set(FaxSettings.MONITOR, s.monitorEnabled)
    set(FaxSettings.RECEIVE, s.receiveEnabled)
}
