package com.obbelia.frittenfax.phone

import android.util.Log
import kotlinx.coroutines.flow.update

/**
 * Überträgt den Anrufstatus (Phase, Grund, Code, Verbindungszeitpunkt) in den
 * UI-State von [PhoneManager]; Log-Zeilen werden nur bei [debugLog] ausgegeben.
 */
class StateCallListener(private val debugLog: Boolean) : CallListener {

    override fun onStatus(status: CallStatus) {
        // A null state stays null. A connectedAt of 0 or less keeps the earlier connection time,
        // while the other fields are always overwritten.
        PhoneManager._state.update { s ->
            s?.copy(
                phase = status.phase,
                reason = status.reason,
                code = status.code,
                connectedAt = if (status.connectedAt > 0) status.connectedAt else s.connectedAt,
            )
        }
    }

    override fun onLog(line: String) {
        if (debugLog) Log.i("PhoneManager", line)
    }
}
