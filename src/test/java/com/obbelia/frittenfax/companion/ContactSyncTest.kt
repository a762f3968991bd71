/*
 * Checks how contacts are merged between the phone's RecipientBook and the PC's list, first as
 * pure logic and then end to end. merge takes remote entries (key, number, name, updated, deleted)
 * and, per key, keeps whichever side changed later; the book's tombstones count as local changes.
 * changes then picks what the phone must send after a given stamp. The second test pairs with a
 * CompanionPc seeded from a contacts.json file and clears earlier sync state. It then calls
 * syncContacts unconfirmed to get a preview, and confirmed to write both ways.
 */
package com.obbelia.frittenfax.companion

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.data.Recipient
import com.obbelia.frittenfax.data.RecipientBook
import com.obbelia.frittenfax.data.RecipientStore
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.companion.CompanionPc

/** Kontakt-Abgleich: die neuere Änderung gewinnt, Löschungen gehen mit; gegen den PC (Stand-in) mit Vorschau. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ContactSyncTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Entries are keyed by RecipientBook.keyOf; the !! makes a test number that does not normalize
     * fail at once.
     */
    private fun key(number: String) = RecipientBook.keyOf(number)!!

    /**
     * Builds one entry as the PC sends it, with the key derived from the number the same way the
     * phone derives it.
     */
    private fun remote(number: String, name: String, updated: Long, deleted: Boolean = false) =
        JSONObject().put("key", key(number)).put("number", number).put("name", name).put("updated", updated).put("deleted", deleted)

    @Test
    fun newerChangeWinsAndDeletionsTravel() {
        // The second argument is the tombstone map, key to deletion time; the clock is fixed at
        // 1000 so any stamp taken from it is known.
        val book = RecipientBook(
            listOf(
                Recipient("030111", "Alt", updated = 100, lastUsed = 7),
                Recipient("030333", "Handy", updated = 500),
                Recipient("030555", "Weg", updated = 100),
            ),
            mapOf(key("030222") to 300L),
            now = { 1000 },
        )
        val taken = ContactSync.merge(
            book,
            JSONArray()
                .put(remote("030111", "Neu", 200)) // newer on the PC: taken, last use stays
                .put(remote("030222", "Zurück", 200)) // deleted here later: stays deleted
                .put(remote("030333", "PC", 400)) // older on the PC: kept
                .put(remote("030555", "", 200, deleted = true)) // deleted on the PC later: gone
                .put(remote("030777", "", 200, deleted = true)), // deleted, never known: nothing
        )

        // Two remote entries are taken: 030111 (200 beats 100) and the deletion of 030555 (200
        // beats 100). 030222 loses to its local tombstone at 300, 030333 loses with 400 against
        // 500, and 030777 was never known here.
        assertEquals(2, taken)
        // The name and stamp come from the PC, while lastUsed 7 is kept from the phone.
        assertEquals(Recipient("030111", "Neu", updated = 200, lastUsed = 7), book.find("030111"))
        assertNull(book.find("030222"))
        assertEquals("Handy", book.find("030333")!!.name)
        assertNull(book.find("030555"))
        // The PC's deletion becomes a local tombstone at the PC's time 200, next to the existing
        // one at 300; 030777 adds none.
        assertEquals(mapOf(key("030222") to 300L, key("030555") to 200L), book.deleted())
        // What goes to the PC after 250: the phone's newer entry and its tombstone.
        val out = ContactSync.changes(book, 250)
        // After 250 only the 030333 entry at 500 and the 030222 tombstone at 300 qualify. 030111
        // at 200 and the 030555 tombstone at 200 are older, so they are not sent.
        assertEquals(setOf(key("030333"), key("030222")), (0 until out.length()).map { out.getJSONObject(it).getString("key") }.toSet())
    }

    @Test
    fun firstSyncAsksBeforeOverwritingThenSyncsBothWays() = runBlocking {
        val dir = Files.createTempDirectory("pc").toFile()
        // Seeds the PC's store as one JSON object keyed by contact key, each entry also carrying a
        // stamp field.
        File(dir, "contacts.json").writeText(
            JSONObject()
                .put(key("030111"), remote("030111", "Müller PC", 5000).put("stamp", 1))
                .put(key("030222"), remote("030222", "Schmidt", 5000).put("stamp", 1))
                .toString(),
        )
        CompanionPc(dir).use { pc ->
            Companion.pair(context, PairOffer.fromCode("127.0.0.1:${pc.port}", pc.newCode()))
            // Clears the sync state other tests may have left, so this run is treated as the first
            // sync and must ask before overwriting.
            context.dataStore.edit { forgetCompanionSync(it) }
            val store = RecipientStore(context)
            // The local Müller is stamped with the real clock, far later than the PC's 5000, so it
            // wins the merge.
            store.update { it.upsert("030111", "Müller") }

            val first = CompanionSync.syncContacts(context, false)
            // Without confirmation the first sync writes nothing and only returns the preview.
            assertEquals(ContactSync.Preview(2, 1, 1), (first as CompanionSync.SyncResult.NeedsConfirm).preview)
            val done = CompanionSync.syncContacts(context, true) as CompanionSync.SyncResult.Done
            // One entry comes from the PC (Schmidt) and one goes to it (Müller).
            assertEquals(1 to 1, done.fromPc to done.toPc)
            // The phone's "Müller" is newer than the PC's; the PC's Schmidt is new here.
            assertEquals("Müller", store.load().find("030111")!!.name)
            assertEquals("Schmidt", store.load().find("030222")!!.name)
            assertTrue(CompanionSync.firstDone(context))

            // One new contact and one deletion since the last sync.
            store.update { it.upsert("030333", "Neu"); it.remove("030222") }
            val next = CompanionSync.syncContacts(context, false) as CompanionSync.SyncResult.Done
            // Both go to the PC, the new entry and the tombstone, and nothing new comes back.
            assertEquals(0 to 2, next.fromPc to next.toPc)
            val onPc = JSONObject(File(dir, "contacts.json").readText())
            assertEquals("Neu", onPc.getJSONObject(key("030333")).getString("name"))
            // The PC keeps the deleted contact as an entry flagged deleted, so the deletion can
            // reach other devices.
            assertTrue(onPc.getJSONObject(key("030222")).getBoolean("deleted"))
        }
    }
}
