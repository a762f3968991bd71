/*
 * Stores the chosen FaxTransport through SipFaxSettings.setTransport, suspending until that call
 * returns.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.fax.FaxTransport
import com.obbelia.frittenfax.fax.SipFaxSettings

/** Persists the selected fax transport. */
suspend fun saveTransport(settings: SipFaxSettings, transport: FaxTransport) {
    settings.setTransport(transport)
}
