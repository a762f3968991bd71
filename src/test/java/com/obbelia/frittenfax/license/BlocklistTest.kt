/*
 * Builds blocklist tokens signed with a test key. It checks how Blocklist.parse finds and verifies
 * them, and how decide chooses between two lists.
 */
package com.obbelia.frittenfax.license

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BlocklistTest {
    private val signer = TestSigner()

    /**
     * Blocklist tokens use the FFS1 prefix, and their signature covers the blocklist context line
     * plus the JSON.
     */
    private fun list(json: String) = signer.token("FFS1", "FrittenFax-Sperrliste-1\n", json)

    @Test
    fun parsesASignedListAnywhereInTheText() {
        // The duplicate L-1 folds into a single entry of the id set.
        val token = list("""{"v":1,"stand":"2026-12-01","ids":["L-1","L-2","L-1"]}""")
        // Line breaks inside the token, as a mail program might insert them.
        val doc = "Sperrliste\n" + token.chunked(40).joinToString("\n") + "\nEnde"
        val data = Blocklist.parse(doc, signer.publicKeyHex)!!
        assertEquals("2026-12-01", data.stand)
        assertEquals(setOf("L-1", "L-2"), data.ids)
        // text is the token with the inserted line breaks removed.
        assertEquals(token, data.text)
    }

    @Test
    fun refusesForeignTamperedOrMalformedLists() {
        val token = list("""{"v":1,"stand":"2026-12-01","ids":["L-1"]}""")
        // The app's own key did not sign it.
        assertNull(Blocklist.parse(token))
        val parts = token.split('.')
        val other = list("""{"v":1,"stand":"2026-12-01","ids":[]}""").split('.')[1]
        // Another list's payload under this token's signature fails verification. So do version 2,
        // month 13 and a list without ids.
        assertNull(Blocklist.parse("FFS1.$other.${parts[2]}", signer.publicKeyHex))
        assertNull(Blocklist.parse(list("""{"v":2,"stand":"2026-12-01","ids":[]}"""), signer.publicKeyHex))
        assertNull(Blocklist.parse(list("""{"v":1,"stand":"2026-13-01","ids":[]}"""), signer.publicKeyHex))
        assertNull(Blocklist.parse(list("""{"v":1,"stand":"2026-12-01"}"""), signer.publicKeyHex))
    }

    @Test
    fun keepsOnlyAStrictlyNewerList() {
        val old = BlocklistData("2026-11-01", setOf("L-1"), "a")
        val new = BlocklistData("2026-12-01", setOf("L-1", "L-2"), "b")
        // decide gives INVALID when its second argument is null and NEW when its first is null.
        // Otherwise only a strictly later stand in the second gives NEW, and an equal stand with
        // different text gives OLD.
        assertEquals(Blocklist.SaveResult.INVALID, Blocklist.decide(old, null))
        assertEquals(Blocklist.SaveResult.NEW, Blocklist.decide(null, old))
        assertEquals(Blocklist.SaveResult.NEW, Blocklist.decide(old, new))
        assertEquals(Blocklist.SaveResult.OLD, Blocklist.decide(new, old))
        assertEquals(Blocklist.SaveResult.OLD, Blocklist.decide(new, new.copy(text = "c")))
    }
}
