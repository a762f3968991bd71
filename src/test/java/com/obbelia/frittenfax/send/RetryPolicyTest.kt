package com.obbelia.frittenfax.send

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Wann ein gescheiterter Versand erneut oder ohne ECM versucht wird. */
class RetryPolicyTest {
    @Test
    fun retriesOnlyWhatMayGoBetterNextTime() {
        // Besetzt (Q.850 17) ja; unbekannte Nummer (1) und abgewiesen (21) nein.
        assertTrue(RetryPolicy.isRetryable(false, false, 0x3491, 0, 0))
        assertFalse(RetryPolicy.isRetryable(false, false, 0x3481, 0, 0))
        assertFalse(RetryPolicy.isRetryable(false, false, 0x3495, 0, 0))
        // Schon gesendete Seiten kämen doppelt an.
        assertFalse(RetryPolicy.isRetryable(false, false, 0x3491, 1, 0))
        // Unverträgliche Gegenstelle.
        assertFalse(RetryPolicy.isRetryable(false, false, 0, 0, 8))
        // SIP: besetzt ja, Anmeldung nein.
        assertTrue(RetryPolicy.isSipRetryable(486))
        assertFalse(RetryPolicy.isSipRetryable(403))
        assertFalse(RetryPolicy.isRetryable(true, true, 0, 0, 0))
    }

    @Test
    fun attemptsAndNoFaxAnswersAreLimited() {
        assertTrue(RetryPolicy.shouldRetry(true, false, 1, 3, 0))
        assertFalse(RetryPolicy.shouldRetry(true, false, 3, 3, 0))
        assertFalse(RetryPolicy.shouldRetry(false, false, 1, 3, 0))
        // Eine Gegenstelle ohne Fax wird nur einmal zusätzlich versucht.
        assertTrue(RetryPolicy.shouldRetry(true, true, 1, 3, 0))
        assertFalse(RetryPolicy.shouldRetry(true, true, 2, 3, 1))
    }

    @Test
    fun ecmFallbackOnlyOnceAndBeforeAnyPage() {
        assertTrue(RetryPolicy.isEcmError(16))
        assertTrue(RetryPolicy.ecmFallback(ecmActive = true, ecmError = true, pages = 0, alreadyOff = false))
        assertFalse(RetryPolicy.ecmFallback(ecmActive = true, ecmError = true, pages = 1, alreadyOff = false))
        assertFalse(RetryPolicy.ecmFallback(ecmActive = true, ecmError = true, pages = 0, alreadyOff = true))
        assertFalse(RetryPolicy.ecmFallback(ecmActive = false, ecmError = true, pages = 0, alreadyOff = false))
    }
}
