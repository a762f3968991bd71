/*
 * Checks licence keys signed by a test key in two ways. The static check runs with that key, a set
 * of blocked ids and a fixed day. The store's preview, save, evaluate and remove use the app's own
 * key instead. A LicenceServer serves the blocklist fetch.
 */
package com.obbelia.frittenfax.license

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.licence.LicenceServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicenseStoreTest {
    private val store = LicenseStore(ApplicationProvider.getApplicationContext())
    private val signer = TestSigner()
    private val today = LocalDate.of(2026, 12, 17)

    /**
     * Licence keys use the FFL1 prefix and the licence context line, which differ from those of
     * blocklist tokens.
     */
    private fun key(json: String) = signer.token("FFL1", "FrittenFax-Lizenz-1\n", json)

    private fun check(text: String, blocked: Set<String> = emptySet()) =
        LicenseStore.check(text, signer.publicKeyHex, blocked, today)

    /**
     * A pro key for L-42 whose last valid day is 2026-12-31.
     */
    private val pro = """{"v":1,"id":"L-42","kunde":"Muster GmbH","edition":"pro","gueltig_bis":"2026-12-31"}"""

    @Test
    fun keyInWrongFormatIsRefused() = runBlocking {
        // Blank text gives MISSING. A token that cannot be decoded, a signed non-object payload or
        // a payload without id gives FORMAT. Version 2 gives VERSION, and an unknown edition gives
        // TIER.
        assertEquals(LicenseReason.MISSING, store.preview("  ").reason)
        assertEquals(LicenseReason.FORMAT, store.preview("FFL1.abc.def").reason)
        // Signed, but its payload is no JSON object, or has no licence number.
        assertEquals(LicenseReason.FORMAT, check(signer.token("FFL1", "FrittenFax-Lizenz-1\n", "[1]")).reason)
        assertEquals(LicenseReason.FORMAT, check(key("""{"v":1,"edition":"pro"}""")).reason)
        assertEquals(LicenseReason.VERSION, check(key("""{"v":2,"id":"L-1","edition":"pro"}""")).reason)
        assertEquals(LicenseReason.TIER, check(key("""{"v":1,"id":"L-1","edition":"gold"}""")).reason)
    }

    @Test
    fun keyWithBadSignatureIsRefused() = runBlocking {
        val good = key(pro)
        assertTrue(check(good).valid)
        // The app checks with its own public key, which did not sign this key.
        val info = store.preview("Ihr Schlüssel:\n$good\n")
        assertFalse(info.valid)
        assertEquals(LicenseReason.SIGNATURE, info.reason)
        // One changed character of the signature.
        val i = good.length - 10
        // Replaces the character ten from the end with A, or with B if it already is A, so the
        // signature always changes.
        val tampered = good.substring(0, i) + (if (good[i] == 'A') 'B' else 'A') + good.substring(i + 1)
        assertEquals(LicenseReason.SIGNATURE, check(tampered).reason)
        // A signature made for another context (the blocklist's) does not verify as a key.
        assertEquals(LicenseReason.SIGNATURE, check(signer.token("FFL1", "FrittenFax-Sperrliste-1\n", pro)).reason)
    }

    @Test
    fun expiredAndBlockedKeysAreRefused() {
        // 2027-01-01 is after the last valid day, so the key is EXPIRED and the effective edition
        // drops to FREE. 2026-12-31 still passes.
        val expired = LicenseStore.check(key(pro), signer.publicKeyHex, emptySet(), LocalDate.of(2027, 1, 1))
        assertFalse(expired.valid)
        assertEquals(LicenseReason.EXPIRED, expired.reason)
        assertEquals(Edition.FREE, expired.effectiveEdition)
        // The last day still counts.
        assertTrue(LicenseStore.check(key(pro), signer.publicKeyHex, emptySet(), LocalDate.of(2026, 12, 31)).valid)

        // A blocked id yields BLOCKED, and the result still carries the licence id.
        val blocked = check(key(pro), setOf("L-7", "L-42"))
        assertFalse(blocked.valid)
        assertEquals(LicenseReason.BLOCKED, blocked.reason)
        assertEquals("L-42", blocked.id)
    }

    @Test
    fun savedKeyIsCheckedWithTheAppsKeyAndCanBeRemoved() = runBlocking {
        // Even with text in front of the key, the stored text begins with FFL1. evaluate checks it
        // with the app's key and reports SIGNATURE. After remove it reports MISSING.
        store.save("Schlüssel: ${key(pro)}")
        val prefs = store.prefs.first()
        assertEquals(key(pro).substringBefore('.'), prefs[LicenseStore.TEXT]!!.substringBefore('.'))
        assertEquals(LicenseReason.SIGNATURE, store.evaluate(prefs).reason)
        store.remove()
        assertEquals(LicenseReason.MISSING, store.evaluate(store.prefs.first()).reason)
    }

    @Test
    fun refusedBlocklistFetchKeepsTheStoredList() = runBlocking {
        // Points the blocklist URL at the local server. Its answer is not accepted, so refresh
        // returns INVALID, stores no blocklist and makes exactly one request.
        LicenceServer().use { server ->
            ApplicationProvider.getApplicationContext<Application>().licenseDataStore.edit {
                it[LicenseStore.BLOCKLIST_URL] = server.url
            }
            assertEquals(Blocklist.SaveResult.INVALID, store.refreshBlocklist("FrittenFax/test"))
            assertNull(store.prefs.first()[LicenseStore.BLOCKLIST])
            assertEquals(1, server.requests)
        }
    }
}
