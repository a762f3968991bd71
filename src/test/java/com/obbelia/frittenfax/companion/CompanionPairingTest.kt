/*
 * Pairs the app with a local CompanionPc over the loopback address and checks both a successful
 * pairing and each way it can be refused. Each test instance gets its own CompanionPc in a fresh
 * temp directory, which stop() closes afterwards. offer() aims a PairOffer at that PC's port.
 * refused() turns a failing call into the reason it carries, so one assertEquals can compare
 * reasons from two different exception types. In the first test the checks on reach and pairing
 * come after refresh, which is the call that talks to the PC again.
 */
package com.obbelia.frittenfax.companion

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.companion.CompanionPc

/** Koppeln mit dem PC (Stand-in) über Adresse und Code, und was der PC ablehnt. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CompanionPairingTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance for each test method, so codes, devices and tries from one test
     * do not carry into the other.
     */
    private val pc = CompanionPc(Files.createTempDirectory("pc").toFile())

    @After
    fun stop() = pc.close()

    /**
     * The address is given as host:port so the offer reaches whatever port this test's PC opened.
     */
    private fun offer(code: String) = PairOffer.fromCode("127.0.0.1:${pc.port}", code)

    /**
     * Returns the kind or problem of the expected exception. fail() throws an AssertionError,
     * which neither catch matches, so a call that succeeds still fails the test.
     */
    private fun refused(block: suspend () -> Unit): Any = try {
        runBlocking { block() }
        fail("not refused")
    } catch (e: CompanionException) {
        e.kind
    } catch (e: PairOffer.Invalid) {
        e.problem
    }

    @Test
    fun pairsByCodeShowsThePcAndNoticesItsRemoval() = runBlocking {
        // The code is lowercased and its dashes turned into dots, so pairing is expected to accept
        // the code regardless of case and of that separator.
        val result = Companion.pair(context, offer(pc.newCode().lowercase().replace('-', '.')))
        assertEquals(pc.pcId, result.pcId)
        assertEquals(listOf(Companion.deviceName(context)), pc.deviceNames())

        // reach and the stored pairing are checked only after refresh has asked the PC.
        Companion.refresh(context)
        assertEquals(CompanionReach.READY, Companion.reach.value)
        val pairing = Companion.pairing(context).first()!!
        assertEquals(pc.name, pairing.pcName)
        assertEquals("pro", pairing.status?.edition)

        // Der PC entfernt das Gerät: die nächste Abfrage trennt und nennt den PC.
        pc.removeDevices()
        // After the PC drops the device, this refresh is what notices it.
        Companion.refresh(context)
        assertNull(Companion.pairing(context).first())
        // removedByPc keeps the PC's name, so the removal can still be named after the pairing
        // itself is gone.
        assertEquals(pc.name, Companion.removedByPc(context).first())
    }

    @Test
    fun wrongCodesAndOffersAreRefusedWithTheirReason() {
        // A code of only two groups is refused by fromCode itself as Problem.CODE, before any
        // network call.
        assertEquals(PairOffer.Problem.CODE, refused { PairOffer.fromCode("127.0.0.1", "K7QF-2MXR") })
        // A host containing a space is refused as Problem.ADDRESS.
        assertEquals(PairOffer.Problem.ADDRESS, refused { PairOffer.fromCode("pc 1:80", "K7QF-2MXR-9TBD-4HWN") })
        assertEquals(PairOffer.Problem.NOT_PAIRING, refused { PairOffer.parseQr("https://example.org") })
        // minutes = 0 gives a code that expires at once; the short sleep lets the clock pass its
        // expiry before the QR is parsed.
        pc.newCode(minutes = 0)
        Thread.sleep(5)
        assertEquals(PairOffer.Problem.EXPIRED, refused { PairOffer.parseQr(pc.qr()) })
        // While the PC's only code is the expired one, pairing with any code is refused as OFFER
        // rather than CODE.
        assertEquals(CompanionException.Kind.OFFER, refused { Companion.pair(context, offer("K7QF-2MXR-9TBD-4HWN")) })

        val code = pc.newCode()
        // MAX_TRIES - 1 wrong codes each come back as CODE; the try that reaches MAX_TRIES comes
        // back as TRIES.
        repeat(CompanionPc.MAX_TRIES - 1) {
            assertEquals(CompanionException.Kind.CODE, refused { Companion.pair(context, offer("K7QF-2MXR-9TBD-4HWN")) })
        }
        assertEquals(CompanionException.Kind.TRIES, refused { Companion.pair(context, offer("K7QF-2MXR-9TBD-4HWN")) })
        // Danach gilt auch der richtige Code nicht mehr.
        assertEquals(CompanionException.Kind.TRIES, refused { Companion.pair(context, offer(code)) })
        // None of the refused or blocked attempts leaves a device on the PC.
        assertEquals(emptyList<String>(), pc.deviceNames())
    }
}
