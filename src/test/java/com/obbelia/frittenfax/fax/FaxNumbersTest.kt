/*
 * Checks FaxNumbers: normalize turns a written number into one international form or null, and
 * forSip turns a number into a dial string. parseRecipients splits a written list into normalized
 * numbers, and display shows home-country numbers nationally. Where no homeCountry is given, the
 * expected results use 49.
 */
package com.obbelia.frittenfax.fax

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FaxNumbersTest {
    @Test
    fun normalizeTurnsWrittenNumbersIntoOneForm() {
        assertEquals("+4930123456", FaxNumbers.normalize("030 / 123 45-6"))
        assertEquals("+4930123456", FaxNumbers.normalize("0049 30 123456"))
        // homeCountry "43" makes the national 030123456 an Austrian +43 number.
        assertEquals("+4330123456", FaxNumbers.normalize("030123456", homeCountry = "43"))
        // With dialPrefix "0" the leading 0 is dropped first, and the remaining 030123456 is read
        // as national.
        assertEquals("+4930123456", FaxNumbers.normalize("0030123456", dialPrefix = "0"))
        // Digits without a leading 0 or + stay as they are.
        assertEquals("123456", FaxNumbers.normalize("123456"))
        assertNull(FaxNumbers.normalize("030 abc"))
        // Two digits are too short and give null.
        assertNull(FaxNumbers.normalize("12"))
    }

    @Test
    fun forSipDialsDigitsWithPrefix() {
        // +4930123 is dialled as 004930123, with the prefix 0 in front.
        assertEquals("0004930123", FaxNumbers.forSip("+49 30 123", "0"))
        assertEquals("030123", FaxNumbers.forSip("030-123", ""))
    }

    @Test
    fun parseRecipientsSplitsAndRefusesABadOne() {
        // Semicolons, commas and newlines all separate; the repeated number is kept only once, in
        // its first place.
        assertEquals(listOf("+4930123456", "+4940987"), FaxNumbers.parseRecipients("030 123456; 040 987,\n030123456"))
        assertEquals(emptyList<String>(), FaxNumbers.parseRecipients(" ; "))
        // One entry that does not normalize makes the whole list null.
        assertNull(FaxNumbers.parseRecipients("030 123456; Meier"))
    }

    @Test
    fun displayShowsHomeNumbersNationally() {
        assertEquals("030123456", FaxNumbers.display("+4930123456"))
        // Only home-country numbers are shown nationally; other text passes through unchanged.
        assertEquals("+4330123456", FaxNumbers.display("+4330123456"))
        assertEquals("Meier", FaxNumbers.display("Meier"))
    }
}
