/*
 * Tests RecipientBook, which keys each recipient by its normalized number so different writings
 * share one entry. It keeps favourites, a recent list, CSV import and export, and tombstones for
 * deleted numbers. The book takes a clock function that reads the mutable clock field, so the
 * stamps written by remove are known values.
 */
package com.obbelia.frittenfax.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The recipient book: one entry per number however written, favourites, recent, CSV. */
class RecipientBookTest {
    private var clock = 1_000L
    /**
     * The lambda reads clock at each call, so changing the field moves the book's time.
     */
    private fun book(vararg r: Recipient) = RecipientBook(r.toList()) { clock }

    @Test
    fun writingsOfOneNumberShareAnEntryAndBlankNamesKeepTheStoredOne() {
        val b = book()
        b.upsert("030 / 123 456", "Praxis Berg")
        // A blank name does not replace the stored one.
        b.upsert("+49 30 123456", "")
        assertEquals(1, b.all().size)
        // All three writings meet in the one entry.
        assertEquals("Praxis Berg", b.nameFor("0049-30-123456"))
        // A number that does not normalize is not stored.
        assertNull(b.upsert("Praxis", "x"))
    }

    @Test
    fun favouritesAlphabeticalAndRecentNewestFirst() {
        val b = book(
            Recipient("0301", "zahnarzt", favorite = true, lastUsed = 5),
            Recipient("0302", "Apotheke", favorite = true),
            Recipient("0303", "", lastUsed = 9),
            Recipient("0304", "Amt"),
        )
        // Favourites are listed by title alphabetically; the non-favourites 0303 and 0304 are left
        // out.
        assertEquals(listOf("Apotheke", "zahnarzt"), b.favorites().map { it.title })
        // recent lists only used entries, newest use first: 9 before 5; 0302 and 0304 were never
        // used.
        assertEquals(listOf("0303", "0301"), b.recent().map { it.number })
        assertEquals(listOf("0303"), b.recent(limit = 1).map { it.number })
        // toggleFavorite returns the new state, and the entry is then found by another writing of
        // its number.
        assertTrue(b.toggleFavorite("0304"))
        assertTrue(b.isFavorite("+49304"))
    }

    @Test
    fun usageDoesNotStampAnEditButDeletionLeavesATombstone() {
        val b = book(Recipient("0301", "A", updated = 7))
        clock = 50
        // markUsed sets lastUsed to 40 but leaves updated at 7, so using a number does not count
        // as an edit.
        b.markUsed("0301", "", 40)
        assertEquals(7L, b.find("0301")!!.updated)
        assertEquals(40L, b.find("0301")!!.lastUsed)
        b.remove("0301")
        // The tombstone gets the clock time 50 under the normalized key.
        assertEquals(mapOf("+49301" to 50L), b.deleted())
        // Re-creating clears the tombstone.
        b.upsert("0301", "A")
        assertTrue(b.deleted().isEmpty())
    }

    @Test
    fun csvExportImportsBackAndBadRowsAreSkipped() {
        val source = book(
            Recipient("030 1234", "Müller; Söhne \"GmbH\"", favorite = true),
            Recipient("040 5678", "Hafen", favorite = true),
            Recipient("089 1111", "kein Favorit"),
        )
        val csv = source.favoritesToCsv()
        // A name with a semicolon or quotes is quoted, with its inner quotes doubled.
        assertTrue(csv.contains("\"Müller; Söhne \"\"GmbH\"\"\""))

        val target = book()
        // A BOM as Excel writes it, plus a row whose number is no number.
        val imported = target.importFavoritesFromCsv("\uFEFF" + csv + "Irgendwer;keine Nummer\r\n")
        // Only the two favourites were exported, so two are imported.
        assertEquals(2, imported)
        assertEquals("Müller; Söhne \"GmbH\"", target.nameFor("+49301234"))
        assertTrue(target.isFavorite("0405678"))
        assertFalse(target.isFavorite("0891111"))
    }

    @Test
    fun csvWithCommasAndWithoutHeaderIsRead() {
        val b = book()
        // Commas work as separators and no header is needed; the empty row is skipped, so two are
        // imported.
        assertEquals(2, b.importFavoritesFromCsv("Amt,0301\n0302\n,\n"))
        assertEquals("Amt", b.nameFor("0301"))
        assertTrue(b.isFavorite("0302"))
    }
}
