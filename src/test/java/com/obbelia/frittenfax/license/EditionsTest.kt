/*
 * Computes edition states at a fixed day from licence info and the legacy, store and demo flags.
 * It checks the chosen edition, the feature gates, the ad-free state, the paid edition and the
 * trial countdown.
 */
package com.obbelia.frittenfax.license

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EditionsTest {
    private val today = LocalDate.of(2026, 12, 17)
    private val noKey = LicenseInfo()

    @Test
    fun freeWithoutKeyAndLegacyKeepsItsFeatures() {
        // Without a key, FREE is ready and allows sending but not receiving. Legacy adds
        // receiving, but neither BEGLEITER nor ad-free.
        val free = Editions.compute(noKey, legacy = false, storeAdFree = false, storePro = false, demo = false, today = today)
        assertEquals(Edition.FREE, free.edition)
        assertTrue(free.ready)
        assertTrue(free.allows(Feature.SENDEN))
        assertFalse(free.allows(Feature.EMPFANG))
        assertFalse(free.isAdFree)
        assertNull(free.trialEndsInDays)

        val legacy = Editions.compute(noKey, legacy = true, storeAdFree = false, storePro = false, demo = false, today = today)
        assertTrue(legacy.isLegacyFree)
        assertTrue(legacy.allows(Feature.EMPFANG))
        assertFalse(legacy.allows(Feature.BEGLEITER))
        assertFalse(legacy.isAdFree)
    }

    @Test
    fun trialCountsItsDaysAndARefusedKeyUnlocksNothing() {
        // The trial ends on 2026-12-27, ten days after 2026-12-17. It grants BUSINESS while
        // paidEdition stays FREE.
        val trial = LicenseInfo(valid = true, reason = LicenseReason.OK, id = "T-1", edition = Edition.BUSINESS, validUntil = "2026-12-27", isTrial = true)
        val state = Editions.compute(trial, legacy = false, storeAdFree = false, storePro = false, demo = false, today = today)
        assertEquals(Edition.BUSINESS, state.edition)
        assertEquals(10, state.trialEndsInDays)
        assertEquals(Edition.FREE, state.paidEdition)

        // The same key, marked invalid and expired, falls back to FREE, with no trial days and no
        // POSTFAECHER.
        val expired = trial.copy(valid = false, reason = LicenseReason.EXPIRED)
        val refused = Editions.compute(expired, legacy = false, storeAdFree = false, storePro = false, demo = false, today = today)
        assertEquals(Edition.FREE, refused.edition)
        assertNull(refused.trialEndsInDays)
        assertFalse(refused.allows(Feature.POSTFAECHER))
    }

    @Test
    fun demoForcesBusinessWithoutLegacy() {
        // demo gives BUSINESS and turns legacy off even though legacy is passed as true.
        // paidEdition stays FREE.
        val demo = Editions.compute(noKey, legacy = true, storeAdFree = false, storePro = false, demo = true, today = today)
        assertEquals(Edition.BUSINESS, demo.edition)
        assertTrue(demo.demo)
        assertFalse(demo.legacy)
        assertTrue(demo.allows(Feature.VERWALTUNG))
        assertEquals(Edition.FREE, demo.paidEdition)
    }

    @Test
    fun managedLicenseAndStoreProCount() {
        val business = LicenseInfo(valid = true, reason = LicenseReason.OK, id = "B-1", edition = Edition.BUSINESS)
        // A valid BUSINESS key with storePro set gives BUSINESS as both edition and paid edition,
        // and the state is ad-free.
        val managed = Editions.compute(business, legacy = false, storeAdFree = false, storePro = true, demo = false, today = today, managedLicense = true)
        assertTrue(managed.managedLicense)
        assertEquals(Edition.BUSINESS, managed.edition)
        assertEquals(Edition.BUSINESS, managed.paidEdition)
        assertTrue(managed.isAdFree)

        // storePro alone gives PRO, which allows BEGLEITER but not POSTFAECHER.
        val storePro = Editions.compute(noKey, legacy = false, storeAdFree = false, storePro = true, demo = false, today = today)
        assertEquals(Edition.PRO, storePro.edition)
        assertTrue(storePro.allows(Feature.BEGLEITER))
        assertFalse(storePro.allows(Feature.POSTFAECHER))
    }
}
