package com.obbelia.frittenfax.fax

import com.obbelia.frittenfax.phone.SipCall
import java.io.File

/**
 * Ein Fax (T.30) über den Medienweg eines verbundenen [SipCall]: T.38 über UDPTL, sonst als
 * G.711-Audio über RTP. Wechselt der Anruf per Re-INVITE auf T.38, bevor eine Seite übertragen
 * ist, beginnt die Sitzung dort neu.
 */
class SipFaxSession(
    private val call: SipCall,
    /** true: wir senden [tiffFile]; false: wir empfangen dorthin. */
    private val caller: Boolean,
    private val tiffFile: File,
    private val ident: String,
    private val headerText: String,
    private val ecm: Boolean,
    /** spandsp-Modembits (V.27ter 1, V.29 2, V.17 4); 0 = alle. */
    private val modems: Int = 0,
    /** Mindest-Bitrate; schließt langsamere Modems aus. 0 = keine. */
    private val minBitRate: Int = 0,
    private val log: (String) -> Unit = {},
    private val isCancelled: () -> Boolean = { false },
    /** Ohne ein Paket der Gegenseite so lange, endet die Sitzung mit [Result.timedOut]. */
    private val timeoutSeconds: Int = 30,
    /** Seite, die gerade übertragen wird (ab 1), und die Bitrate. */
    private val onPage: (Int, Int) -> Unit = { _, _ -> },
) {
    class Result(
        val pages: Int,
        val usedT38: Boolean,
        /** T.30-Abschlusscode; 0 = fehlerfrei. */
        val result: Int,
        /** T.30 bis zum Ende (Phase E) gelaufen. */
        val done: Boolean,
        val timedOut: Boolean,
        val remoteIdent: String,
        val bitRate: Int,
    )

    fun run(): Result {
        var t38 = call.t38Active
        var handle = open(t38)
        var lastHeard = System.currentTimeMillis()
        var timedOut = false
        var status = intArrayOf(0, 0, 0, 0)
        var remoteIdent = ""
        var shownPage = -1
        val samples = ShortArray(FRAME)
        // Beim Senden zählt die Seite nicht über die letzte hinaus.
        val total = if (caller) NativeFax.tiffInfo(tiffFile.path)?.get(2) ?: Int.MAX_VALUE else Int.MAX_VALUE
        var next = System.currentTimeMillis()
        try {
            while (!call.ended && !isCancelled()) {
                // Wechsel auf T.38 (oder zurück), solange noch keine Seite durch ist: neu beginnen.
                if (call.t38Active != t38 && status[2] == 0) {
                    NativeFax.close(handle)
                    t38 = call.t38Active
                    log("Fax: weiter über ${if (t38) "T.38" else "G.711"}")
                    handle = open(t38)
                }
                // Bis zum nächsten 20-ms-Takt empfangen.
                while (true) {
                    val left = (next - System.currentTimeMillis()).toInt()
                    if (left <= 0) break
                    if (t38) {
                        val packets = call.receiveT38(left)
                        if (packets.isEmpty()) continue
                        lastHeard = System.currentTimeMillis()
                        packets.forEach { (seq, ifp) -> NativeFax.t38Rx(handle, ifp, seq) }
                    } else {
                        val pcm = call.receiveAudio(left) ?: continue
                        lastHeard = System.currentTimeMillis()
                        NativeFax.audioRx(handle, pcm, pcm.size)
                    }
                }
                next += FRAME_MS
                if (t38) {
                    NativeFax.t38Tick(handle, FRAME)
                    while (true) call.sendT38(NativeFax.t38Take(handle) ?: break)
                } else {
                    val n = NativeFax.audioTx(handle, samples)
                    samples.fill(0, n.coerceAtLeast(0), FRAME)
                    call.sendAudio(samples, FRAME)
                }
                status = NativeFax.status(handle, caller)
                if (status[0] == 1) break
                val page = (status[2] + 1).coerceAtMost(total)
                if (page != shownPage && status[3] > 0) {
                    shownPage = page
                    onPage(page, status[3])
                }
                if (System.currentTimeMillis() - lastHeard > timeoutSeconds * 1000L) {
                    log("Fax: seit $timeoutSeconds s nichts von der Gegenstelle")
                    timedOut = true
                    break
                }
            }
        } finally {
            remoteIdent = NativeFax.remoteIdent(handle).trim()
            // Ohne Phase E beendet close() T.30 und liefert den Abbruchgrund.
            status[1] = NativeFax.close(handle)
        }
        val done = status[0] == 1
        return Result(
            pages = status[2],
            usedT38 = t38,
            result = status[1],
            done = done,
            timedOut = timedOut && !done,
            remoteIdent = remoteIdent,
            bitRate = status[3],
        ).also { log("Fax: ${it.pages} Seite(n), ${NativeFax.completionText(it.result)}") }
    }

    private fun open(t38: Boolean): Long {
        val allowed = when {
            minBitRate > 9_600 -> 4
            minBitRate > 4_800 -> 6
            else -> 7
        }
        val handle = NativeFax.open(caller, t38, tiffFile.path, ident, headerText, ecm, (if (modems > 0) modems else 7) and allowed)
        check(handle != 0L) { "fax session could not start" }
        return handle
    }

    private companion object {
        const val FRAME = 160
        const val FRAME_MS = 20L
    }
}
