/*
 * Checks the pure helpers for recent addresses, merging and suggesting, and the provider guess
 * made from an address field.
 */
package com.obbelia.frittenfax.mail

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules of the recent-address list and the provider table. */
class AddressRulesTest {

    @Test
    fun mergeFoldsByAddressFillsNamesAndCaps() {
        val known = listOf(MailAddress("Anna@Example.org", "Anna"), MailAddress("bob@example.org", "Bob"))
        val fresh = listOf(MailAddress("anna@example.org"), MailAddress("carl@example.org", "Carl"), MailAddress("BOB@example.org", "Robert"))
        // Addresses match case-insensitively, and the result follows the order of the fresh list.
        // A fresh entry without a name keeps the known spelling and name, and a fresh name
        // replaces the known one.
        assertEquals(
            listOf(MailAddress("Anna@Example.org", "Anna"), MailAddress("carl@example.org", "Carl"), MailAddress("BOB@example.org", "Robert")),
            RecentAddresses.merge(fresh, known),
        )
        val many = (1..150).map { MailAddress("a$it@example.org") }
        // 150 fresh addresses are cut down to MAX.
        assertEquals(RecentAddresses.MAX, RecentAddresses.merge(many, known).size)
    }

    @Test
    fun suggestPutsPrefixMatchesFirstAndSkipsTaken() {
        val known = listOf(
            MailAddress("info@mueller.de", "Kanzlei"),
            MailAddress("mueller@example.org", "Hans"),
            MailAddress("anna@example.org", "Anna Mueller"),
            MailAddress("x@example.org", "Mueller X"),
        )
        // The query is trimmed and matched case-insensitively. Address-prefix matches come before
        // name-prefix matches, then other matches in the address. Taken addresses are skipped
        // regardless of case.
        assertEquals(
            listOf(MailAddress("mueller@example.org", "Hans"), MailAddress("x@example.org", "Mueller X"), MailAddress("info@mueller.de", "Kanzlei")),
            RecentAddresses.suggest(" MUEL", known, taken = listOf("ANNA@example.org")),
        )
        assertEquals(emptyList<MailAddress>(), RecentAddresses.suggest("  ", known))
        assertEquals(1, RecentAddresses.suggest("e", known, limit = 1).size)
    }

    @Test
    fun providersByDomainOfTheFirstAddress() {
        assertEquals(MailProvider("mail.gmx.net", 465), MailProviders.suggest("Max@GMX.de"))
        // Empty parts between separators are skipped, and the first remaining entry decides. An
        // entry without @, or a subdomain of a known domain, gives null.
        assertEquals(MailProvider("smtp-mail.outlook.com", 587), MailProviders.suggest(" ; a@hotmail.de, b@gmx.de"))
        assertNull(MailProviders.suggest("a@mail.gmx.de"))
        assertNull(MailProviders.suggest("nobody, a@gmx.de"))
        assertNull(MailProviders.suggest(""))
    }
}
