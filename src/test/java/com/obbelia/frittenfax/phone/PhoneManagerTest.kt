/*
 * Drives the PhoneManager object through whole calls against SipStandIn, a local SIP server with
 * one account, one number that echoes and one that is busy. PhoneManager keeps its state between
 * tests, so tests poll PhoneManager.state with await until the wanted phase or ENDED. stop hangs
 * up, waits for ENDED and dismisses before closing the server, so the next test starts with no
 * call. The last test checks dialString without any network.
 */
package com.obbelia.frittenfax.phone

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.sip.SipStandIn

/** Calls through [PhoneManager] against the SIP stand-in: the phases, the end reasons, the dialled string. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhoneManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The account maps user to password. The echo and busy numbers are in the form dialString
     * produces from "030 ..." with country code 49.
     */
    private val server = SipStandIn(
        mapOf("0301111" to "geheim1"),
        echo = setOf("0049301234567"),
        busy = setOf("0049307654321"),
    )

    /**
     * The account points at the server's local port; the password can be changed to provoke an
     * authentication failure.
     */
    private fun account(password: String = "geheim1") =
        PhoneSettingsData(sipServer = "127.0.0.1:${server.port}", sipUser = "0301111", sipPassword = password)

    @After fun stop() {
        PhoneManager.hangup()
        await(CallPhase.ENDED)
        PhoneManager.dismiss()
        server.close()
    }

    /**
     * Returns as soon as the phase is reached or the call has ended, null when there is no state,
     * and on timeout the last state seen. Callers must therefore still check the phase.
     */
    private fun await(phase: CallPhase, ms: Long = 15_000): PhoneUiState? {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            val s = PhoneManager.state.value ?: return null
            if (s.phase == phase || s.phase == CallPhase.ENDED) return s
            Thread.sleep(20)
        }
        return PhoneManager.state.value
    }

    /**
     * Dismisses any earlier ended call so the new call is accepted, then asserts the call started
     * and waits for it to end.
     */
    private fun endOf(number: String, settings: PhoneSettingsData = account(), creds: FritzCredentials? = null): PhoneUiState {
        PhoneManager.dismiss()
        assertTrue(PhoneManager.call(context, number, "", settings, creds))
        return await(CallPhase.ENDED)!!.also { assertEquals(CallPhase.ENDED, it.phase) }
    }

    @Test fun aCallRingsConnectsCarriesAudioBothWaysAndHangsUp() {
        assertTrue(PhoneManager.call(context, "030 1234567", "Echo", account(), null))
        // One call at a time.
        assertFalse(PhoneManager.call(context, "030 1234567", "Echo", account(), null))
        assertEquals(CallPhase.RINGING, await(CallPhase.RINGING)?.phase)
        val active = await(CallPhase.ACTIVE)!!
        assertEquals(CallPhase.ACTIVE, active.phase)
        assertEquals(PhoneRoute.SIP, active.route)
        assertTrue(active.connectedAt > 0)
        val until = System.currentTimeMillis() + 15_000
        // Waits until the server has echoed at least 10 packets, which proves audio flows both
        // ways.
        while (server.echoedPackets.get() < 10 && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(server.echoedPackets.get() >= 10)

        PhoneManager.hangup()
        val end = await(CallPhase.ENDED)!!
        assertEquals(EndReason.HANGUP, end.reason)
        // Ending the call keeps the time it connected.
        assertEquals(active.connectedAt, end.connectedAt)
        val until2 = System.currentTimeMillis() + 10_000
        // endedAt may be set after the phase turns ENDED, so it is polled.
        while (PhoneManager.state.value!!.endedAt == 0L && System.currentTimeMillis() < until2) Thread.sleep(20)
        assertTrue(PhoneManager.state.value!!.endedAt >= end.connectedAt)
    }

    @Test fun failedCallsEndWithTheirReason() {
        endOf("030 7654321").let { assertEquals(EndReason.BUSY to 486, it.reason to it.code) }
        endOf("030 9999999").let { assertEquals(EndReason.BAD_NUMBER to 404, it.reason to it.code) }
        // A wrong password ends with AUTH.
        assertEquals(EndReason.AUTH, endOf("030 1234567", account("falsch")).reason)
        // Never dialled: no number, no box for the box route, a server that isn't there.
        assertEquals(EndReason.BAD_NUMBER, endOf("Hallo").reason)
        // With an empty SIP server the call needs the box route, and no box credentials were
        // given.
        assertEquals(EndReason.NO_BOX, endOf("030 1234567", account().copy(sipServer = "")).reason)
        // The .invalid name never resolves.
        assertEquals(EndReason.NO_SERVER, endOf("030 1234567", account().copy(sipServer = "host.invalid")).reason)
    }

    @Test fun theDialledStringHidesTheNumberButNeverForEmergencyCalls() {
        // "030 1234567" with country 49 becomes "0049301234567": the leading 0 is dropped and 00
        // plus the country code goes in front. The hide code comes before that.
        assertEquals("*31#0049301234567", PhoneManager.dialString("030 1234567", "*31#", "49", ""))
        // The fourth argument goes in front of the number.
        assertEquals("90049301234567", PhoneManager.dialString("030 1234567", "", "49", "9"))
        assertEquals("112", PhoneManager.dialString("112", "*31#", "49", "9"))
        // Emergency numbers ignore both the hide code and the fourth argument; surrounding spaces
        // are trimmed.
        assertEquals("110", PhoneManager.dialString(" 110 ", "*31#", "49", ""))
        // Feature codes go out as typed, without the hide code; nothing to dial gives null.
        assertEquals("*21#030123", PhoneManager.dialString("*21# 030-123", "*31#", "49", ""))
        assertEquals(null, PhoneManager.dialString("*#", "", "49", ""))
        // Letters in the number give null.
        assertEquals(null, PhoneManager.dialString("030 ABC", "", "49", ""))
    }
}
