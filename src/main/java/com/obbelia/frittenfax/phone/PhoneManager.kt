package com.obbelia.frittenfax.phone

import android.content.Context
import android.content.pm.ApplicationInfo
import com.obbelia.frittenfax.demo.DemoMode
import com.obbelia.frittenfax.fax.FaxNumbers
import com.obbelia.frittenfax.fax.sipDnsServers
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.concurrent.thread

/**
 * Der eine Anruf der App: wählt über die FRITZ!Box (die App als IP-Telefon der Box), über den
 * SIP-Anbieter oder, im Demo, zum Schein; [state] zeigt ihn, bis er weggeklickt wird.
 */
object PhoneManager {
    /** Von [StateCallListener] fortgeschrieben. */
    internal val _state = MutableStateFlow<PhoneUiState?>(null)
    val state: StateFlow<PhoneUiState?> = _state.asStateFlow()

    @Volatile private var current: VoiceCall? = null
    @Volatile private var demo: Thread? = null

    /** true, solange ein Anruf läuft (noch nicht beendet). */
    val busy: Boolean get() = _state.value?.let { it.phase != CallPhase.ENDED } == true

    /**
     * Ruft [number] an; false, wenn schon ein Anruf läuft. Jeder Fehler endet im [state] mit
     * seinem Grund.
     */
    fun call(
        context: Context,
        number: String,
        name: String,
        settings: PhoneSettingsData,
        creds: FritzCredentials?,
        homeCountry: String = "49",
        dialPrefix: String = "",
    ): Boolean {
        if (busy) return false
        val app = context.applicationContext
        val route = when {
            creds != null && DemoMode.isDemo(creds) -> PhoneRoute.DEMO
            settings.sipServer.isBlank() -> PhoneRoute.BOX
            else -> PhoneRoute.SIP
        }
        _state.value = PhoneUiState(number = number, name = name, route = route)
        val listener = StateCallListener(app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        val dial = dialString(number, settings.hideCode, homeCountry, dialPrefix)
            ?: return ended(listener, EndReason.BAD_NUMBER)
        if (route == PhoneRoute.DEMO) {
            demo = thread(isDaemon = true, name = "demo-call") { runDemo(listener) }
            return true
        }
        val server = if (route == PhoneRoute.BOX) {
            val host = creds?.host?.trim().orEmpty()
            if (host.isEmpty()) return ended(listener, EndReason.NO_BOX)
            host
        } else settings.sipServer
        val account = SipAccount(
            server = server,
            user = settings.sipUser,
            password = settings.sipPassword,
            authUser = settings.sipAuthUser,
            proxy = settings.sipProxy,
            secure = settings.sipSecure,
            displayName = settings.sipName,
        )
        val voice = VoiceCall(
            account, dial, { sipDnsServers(app) }, listener,
            if (route == PhoneRoute.BOX) EndReason.NO_BOX else EndReason.NO_SERVER,
        )
        current = voice
        thread(isDaemon = true, name = "voice-call") {
            // Die Box nimmt nur Telefone aus dem Heimnetz an.
            if (route == PhoneRoute.BOX && runCatching { LocalNetwork.localAddressOf(server) }.getOrNull() == null) {
                listener.onStatus(CallStatus(CallPhase.ENDED, EndReason.NOT_LOCAL))
            } else {
                voice.run()
            }
            current = null
            _state.update { it?.copy(endedAt = System.currentTimeMillis()) }
        }
        return true
    }

    /** Legt den laufenden Anruf auf; ohne Anruf nichts. */
    fun hangup() {
        current?.hangup()
        demo?.interrupt()
    }

    /** Vergisst einen beendeten Anruf, damit der Telefon-Bildschirm wieder wählen lässt. */
    fun dismiss() {
        if (!busy) _state.value = null
    }

    /**
     * Was gewählt wird: Merkmalcodes wie eingegeben, sonst die Nummer mit der Amtsholung und, wo
     * gesetzt, dem Code zum Unterdrücken der eigenen Nummer (nie vor Notrufnummern); null bei
     * einer ungültigen Eingabe.
     */
    internal fun dialString(input: String, hideCode: String, homeCountry: String, dialPrefix: String): String? {
        val n = PhoneNumbers.dial(input, homeCountry, dialPrefix) ?: return null
        if ('*' in n || '#' in n) return n
        val target = if (n in EMERGENCY_NUMBERS) n else FaxNumbers.forSip(n, dialPrefix)
        return hiddenDial(target, hideCode) ?: target
    }

    private fun ended(listener: CallListener, reason: EndReason): Boolean {
        listener.onStatus(CallStatus(CallPhase.ENDED, reason))
        _state.update { it?.copy(endedAt = System.currentTimeMillis()) }
        return true
    }

    /** Demo: klingelt kurz, ist dann verbunden, bis aufgelegt wird. */
    private fun runDemo(listener: CallListener) {
        try {
            listener.onStatus(CallStatus(CallPhase.RINGING))
            Thread.sleep(DEMO_RING_MS)
            listener.onStatus(CallStatus(CallPhase.ACTIVE, connectedAt = System.currentTimeMillis()))
            Thread.sleep(Long.MAX_VALUE)
        } catch (_: InterruptedException) {
            listener.onStatus(CallStatus(CallPhase.ENDED, EndReason.HANGUP))
            _state.update { it?.copy(endedAt = System.currentTimeMillis()) }
        } finally {
            demo = null
        }
    }

    private const val DEMO_RING_MS = 2_000L
}
