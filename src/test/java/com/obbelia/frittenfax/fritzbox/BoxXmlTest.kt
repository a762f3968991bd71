/*
 * Feeds fixed inputs to the parsers and the digest helper, without any network: a known digest
 * challenge, a call list with four call types, and a phonebook whose first contact holds several
 * numbers.
 */
package com.obbelia.frittenfax.fritzbox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BoxXmlTest {
    @Test fun digestAnswersTheKnownChallenge() {
        // RFC 2617, section 3.5
        val c = DigestAuth.parseChallenge(
            "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", " +
                "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"",
        )!!
        // A fixed cnonce makes the response hash reproducible.
        val header = DigestAuth.authorization(c, "Mufasa", "Circle Of Life", "GET", "/dir/index.html", cnonce = "0a4f113b")
        assertTrue(header, header.contains("response=\"6629fae49393a05397450978507c4ef1\""))
        // Of the offered "auth,auth-int", the header uses auth, and the nonce count starts at
        // 00000001.
        assertTrue(header, header.contains("qop=auth, nc=00000001, cnonce=\"0a4f113b\""))
        assertTrue(header, header.contains("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""))
        // A non-digest scheme and a digest challenge without a nonce both yield null.
        assertNull(DigestAuth.parseChallenge("Basic realm=\"box\""))
        assertNull(DigestAuth.parseChallenge("Digest realm=\"box\""))
    }

    @Test fun callListTakesTheOtherPartyPerDirection() {
        val calls = CallListParser.parse(
            """<?xml version="1.0" encoding="utf-8"?>
            <root><timestamp>1766000000</timestamp>
            <Call><Id>12</Id><Type>1</Type><Called>SIP: 987</Called><Caller>0301234567</Caller><Name>Müller &amp; Co</Name>
              <Device>Faxempfang</Device><Port>5</Port><Date>17.12.26 13:45</Date><Duration>0:02</Duration></Call>
            <Call><Id>11</Id><Type>3</Type><Caller>987</Caller><Called>0897654321</Called><Name/>
              <Device>Mobilteil 1</Device><Date>16.12.26 09:01</Date><Duration>0:10</Duration></Call>
            <Call><Id>10</Id><Type>2</Type><Caller></Caller><Called>987</Called><Date>15.12.26 08:00</Date><Duration>0:00</Duration></Call>
            <Call><Id>9</Id><Type>10</Type><Caller>0401111</Caller><Date>14.12.26 08:00</Date></Call>
            </root>""",
        )
        assertEquals(listOf("12", "11", "10", "9"), calls.map { it.id })
        // Types 1, 3, 2 and 10 map to incoming, outgoing, missed and rejected.
        assertEquals(
            listOf(CallEntry.Type.INCOMING, CallEntry.Type.OUTGOING, CallEntry.Type.MISSED, CallEntry.Type.REJECTED),
            calls.map { it.type },
        )
        // The number comes from Caller for types 1, 2 and 10 and from Called for type 3. The
        // missed call's empty Caller gives an empty number.
        assertEquals(listOf("0301234567", "0897654321", "", "0401111"), calls.map { it.number })
        // The &amp; entity comes back as a plain ampersand.
        assertEquals("Müller & Co", calls[0].name)
        assertEquals("17.12.26 13:45", calls[0].date)
        assertEquals("0:02", calls[0].duration)
        // The device Faxempfang counts as a fax device, and Mobilteil 1 does not.
        assertTrue(calls[0].isFaxDevice)
        assertFalse(calls[1].isFaxDevice)
    }

    @Test fun phonebookGivesOneContactPerNumber() {
        val contacts = PhonebookParser.parse(
            """<?xml version="1.0" encoding="utf-8"?>
            <phonebooks><phonebook owner="1" name="Telefonbuch">
            <contact><category>0</category><person><realName>Kanzlei Berg</realName></person>
              <telephony nid="3"><number type="work" prio="1" id="0">0301111</number>
              <number type="fax_work" id="1">0301112</number><number type="mobile" id="2"></number></telephony>
              <uniqueid>1</uniqueid></contact>
            <contact><person><realName>Anna</realName></person>
              <telephony><number type="home">0402222</number></telephony></contact>
            </phonebook></phonebooks>""",
        )
        // Each non-empty number becomes one contact, so the empty mobile entry is dropped and the
        // name repeats on each entry. Only the fax_work number is marked as fax.
        assertEquals(
            listOf(
                BoxContact("Kanzlei Berg", "0301111", "work", false),
                BoxContact("Kanzlei Berg", "0301112", "fax_work", true),
                BoxContact("Anna", "0402222", "home", false),
            ),
            contacts,
        )
    }
}
