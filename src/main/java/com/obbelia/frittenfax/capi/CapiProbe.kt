package com.obbelia.frittenfax.capi

import com.obbelia.frittenfax.R

/**
 * CAPI probe: checks whether a CAPI service is reachable at [host] and
 * whether the given controller accepts a listen.
 *
 * Runs synchronously — call from a background thread.
 */
object CapiProbe {
    fun run(host: String, controller: Int = 5): CapiProbeResult {
        val client = CapiClient(host)
        try {
            client.open()
            val applId = client.applId
            val rc = client.listenNothing(controller)
            // Only a result of 0 counts as an accepted listen; any other value is reported with
            // the controller.
            return if (rc == 0)
                CapiProbeResult(true, R.string.capi_probe_ok, listOf(applId, controller))
            else
                CapiProbeResult(false, R.string.capi_probe_controller, listOf(controller, rc))
        } catch (e: CapiException) {
            return when (e.info) {
                // This info value gets the no-box message in CapiException.localized; here the
                // host and a fixed 5031 are reported.
                0x100B ->
                    CapiProbeResult(false, R.string.capi_probe_no_connection, listOf<Any>(host, CapiClient.PORT))
                0x1007 ->
                    CapiProbeResult(false, R.string.capi_probe_no_answer)
                // Shares the message of 0x1007.
                0x1104 ->
                    CapiProbeResult(false, R.string.capi_probe_no_answer)
                else ->
                    CapiProbeResult(false, R.string.capi_probe_rejected, listOf(e.info))
            }
        } finally {
            // Runs on every path, including when open() throws; exceptions other than
            // CapiException still propagate after it.
            client.close()
        }
    }
}
