/*
 * Places one outgoing voice call. run() starts a SipUserAgent, waits for registration, places the
 * call and then polls the SipCall every 20 ms, turning its state into CallStatus phases for the
 * listener until the call ends. Once connected, the nested Audio class starts two daemon threads
 * that move 160-sample PCM frames from AudioRecord into the call and from the call into
 * AudioTrack. hangup() may run on another thread and shares the volatile hungUp flag and call
 * reference with run(). Every exit path of run() reports ENDED and stops the user agent in
 * finally.
 */
package com.obbelia.frittenfax.phone

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import java.net.InetAddress
import kotlin.concurrent.thread

/** Standard-Code zur Rufnummernunterdrückung fürs CAPI. */
const val DEFAULT_HIDE_CODE_CAPI = "*31#"

/** Fürs SIP gibt es keinen Standard-Code; leer heißt: keine Unterdrückung per Vorwahl. */
const val DEFAULT_HIDE_CODE_SIP = ""

/** Notrufnummern, die nie mit Unterdrückungscode gewählt werden. */
val EMERGENCY_NUMBERS = setOf("110", "112")

/** Code + Nummer, oder null, wenn kein Code gesetzt, die Nummer ungültig oder ein Notruf ist. */
fun hiddenDial(number: String, code: String): String? =
    if (code.isNotBlank() && number.matches(Regex("^\\+?[0-9]+$")) && number !in EMERGENCY_NUMBERS)
        /**
         * "+4930123" with "*31#" gives "*31#+4930123"; "112", a blank code or "030 123" (the space
         * fails the digit check) give null.
         */
        code + number else null

/**
 * Ein Sprachanruf über ein SIP-Konto: anmelden, [callee] wählen, die Phasen an [listener] melden
 * und, sobald verbunden, G.711 über RTP (über TLS: SRTP) zwischen Mikrofon und Lautsprecher. [run] blockiert bis
 * zum Ende; [hangup] darf von einem anderen Thread kommen.
 */
class VoiceCall(
    private val account: SipAccount,
    private val callee: String,
    private val dnsServers: () -> List<InetAddress>,
    private val listener: CallListener,
    /** Grund, wenn der Server nicht zu erreichen ist (die Box oder der SIP-Anbieter). */
    private val unreachable: EndReason = EndReason.NO_SERVER,
) {
    @Volatile private var hungUp = false
    @Volatile private var call: SipCall? = null

    fun hangup() {
        hungUp = true
        // If run() has not yet stored the call, this does nothing; run() then sees hungUp right
        // after placeCall and hangs up itself.
        call?.let { if (!it.ended) it.hangup() }
    }

    fun run() {
        listener.onStatus(CallStatus(CallPhase.CONNECTING))
        val ua = SipUserAgent(account, dnsServers, listener::onLog)
        try {
            // A failed start on a secure account is reported as a TLS problem, otherwise as the
            // configured unreachable reason.
            if (!ua.start()) return end(if (account.secure) EndReason.TLS else unreachable)
            if (!ua.waitRegistered(REGISTER_MS)) {
                // Only 401, 403 and 407 count as bad credentials; any other registration result
                // counts as unreachable.
                return end(if (ua.regCode in AUTH_CODES) EndReason.AUTH else unreachable, ua.regCode)
            }
            if (hungUp) return end(EndReason.HANGUP)
            // Über TLS auch die Sprache verschlüsselt (SRTP), sonst nicht.
            val c = ua.placeCall(callee, T38Mode.OFF, srtp = account.secure)
            call = c
            // Covers a hangup() that arrived between the check above and the assignment of call.
            if (hungUp) c.hangup()
            listener.onStatus(CallStatus(CallPhase.DIALING))
            var phase = CallPhase.DIALING
            var audio: Audio? = null
            // The phase only moves forward: RINGING is reported once, and ACTIVE can follow
            // DIALING directly when the callee answers without ringing.
            while (!c.ended) {
                if (c.state == SipCall.State.RINGING && phase == CallPhase.DIALING) {
                    phase = CallPhase.RINGING
                    listener.onStatus(CallStatus(phase))
                }
                if (c.state == SipCall.State.CONNECTED && audio == null) {
                    // A secure account never talks unencrypted: if the answer came without SRTP,
                    // it hangs up before any audio is opened.
                    if (account.secure && !c.encrypted) {
                        c.hangup()
                        return end(EndReason.NO_ENCRYPTION)
                    }
                    phase = CallPhase.ACTIVE
                    listener.onStatus(CallStatus(phase, connectedAt = System.currentTimeMillis()))
                    audio = Audio.open(c)
                    if (audio == null) {
                        c.hangup()
                        return end(EndReason.NO_MIC)
                    }
                }
                Thread.sleep(POLL_MS)
            }
            audio?.let {
                it.stop()
                listener.onLog("Audio: ${it.sent} RTP-Pakete gesendet, ${it.heard} empfangen")
            }
            // phase == ACTIVE tells reasonOf whether a 2xx end means the other side hung up.
            end(reasonOf(c.code, phase == CallPhase.ACTIVE), c.code)
        } catch (e: Exception) {
            listener.onLog("Anruf: ${e.message ?: e.javaClass.simpleName}")
            call?.let { if (!it.ended) it.hangup() }
            end(EndReason.ERROR)
        } finally {
            ua.stop(STOP_MS)
        }
    }

    private fun end(reason: EndReason, code: Int = 0) =
        listener.onStatus(CallStatus(CallPhase.ENDED, reason, code))

    /** Grund zum SIP-Code des Endes; 200 und 487 nach eigenem Auflegen sind ein normales Ende. */
    private fun reasonOf(code: Int, connected: Boolean): EndReason = when {
        // Order matters: the own hangup is checked first, so 200 or 487 after pressing hangup
        // gives HANGUP; 487 without it gives NO_ANSWER. 403 is caught as REJECTED before
        // AUTH_CODES, so only 401 and 407 reach AUTH here.
        hungUp -> EndReason.HANGUP
        // A 2xx before the call was ever active falls through to ERROR.
        connected && code in 200..299 -> EndReason.REMOTE_HANGUP
        code == 486 || code == 600 -> EndReason.BUSY
        code == 408 || code == 480 || code == 487 -> EndReason.NO_ANSWER
        code == 403 || code == 603 -> EndReason.REJECTED
        code == 404 || code == 484 || code == 485 || code == 604 -> EndReason.BAD_NUMBER
        code == 488 || code == 415 || code == 606 -> EndReason.NO_CODEC
        code in AUTH_CODES -> EndReason.AUTH
        code in 500..599 -> EndReason.UNREACHABLE
        else -> EndReason.ERROR
    }

    /** Mikrofon → RTP und RTP → Lautsprecher, je ein Thread, im 20-ms-Takt von G.711. */
    private class Audio(private val call: SipCall, private val record: AudioRecord, private val track: AudioTrack) {
        @Volatile private var running = true
        @Volatile var sent = 0
        @Volatile var heard = 0

        private val up = thread(isDaemon = true, name = "voice-up") {
            val frame = ShortArray(FRAME)
            var next = System.nanoTime()
            while (running && !call.ended) {
                val n = record.read(frame, 0, FRAME)
                if (n < 0) break
                if (n > 0) {
                    call.sendAudio(frame, n)
                    sent++
                }
                // Das Mikrofon gibt den Takt vor; liefert es schneller (oder nichts), hält der Takt.
                next += FRAME_NS
                // Example: if read returns after 5 ms, this sleeps about 15 ms. If read blocked
                // for 30 ms, wait is negative and next lags behind, so the following frames are
                // sent without sleeping until the pace catches up.
                val wait = (next - System.nanoTime()) / 1_000_000
                if (wait > 0) Thread.sleep(wait)
            }
        }

        private val down = thread(isDaemon = true, name = "voice-down") {
            while (running && !call.ended) {
                // A null after RECEIVE_MS lets the loop recheck running and ended, so stop() never
                // waits on an endless receive.
                val samples = call.receiveAudio(RECEIVE_MS) ?: continue
                track.write(samples, 0, samples.size)
                heard++
            }
        }

        fun stop() {
            running = false
            // Each thread gets up to one second; as daemons, threads still blocked do not keep the
            // process alive.
            up.join(1_000)
            down.join(1_000)
            // stop() may throw if the device never started; release() runs regardless.
            runCatching { record.stop() }
            record.release()
            runCatching { track.stop() }
            track.release()
        }

        companion object {
            const val RATE = 8000
            /**
             * 160 samples at 8000 Hz are 20 ms, matching FRAME_NS.
             */
            const val FRAME = 160
            const val FRAME_NS = 20_000_000L
            const val RECEIVE_MS = 200

            /** null, wenn das Mikrofon nicht zu haben ist (keine Berechtigung, belegt). */
            @SuppressLint("MissingPermission")
            fun open(call: SipCall): Audio? {
                // getMinBufferSize counts bytes, so FRAME * 8 = 1280 bytes is 640 16-bit samples,
                // about 80 ms.
                val inBuf = maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 8)
                val record = try {
                    AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, inBuf)
                } catch (_: SecurityException) {
                    return null
                }
                // The constructor can succeed without initializing, for example when the
                // microphone is busy; the device is released before reporting null.
                if (record.state != AudioRecord.STATE_INITIALIZED) {
                    record.release()
                    return null
                }
                val outBuf = maxOf(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 8)
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(outBuf)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                // Both devices start before the Audio constructor, whose property initializers
                // launch the two threads at once.
                record.startRecording()
                track.play()
                return Audio(call, record, track)
            }
        }
    }

    private companion object {
        const val REGISTER_MS = 10_000L
        const val STOP_MS = 1_000L
        const val POLL_MS = 20L
        /**
         * Registration failures with these codes become AUTH instead of the unreachable reason.
         */
        val AUTH_CODES = setOf(401, 403, 407)
    }
}
