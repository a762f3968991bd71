package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.mail.MailJob
import com.obbelia.frittenfax.mail.MailOutbox

/**
 * Räumt die Outbox auf und liefert die verbleibenden Aufträge.
 * Ein Aufräum-Fehler darf die Liste nicht verhindern.
 */
internal suspend fun cleanupAndList(outbox: MailOutbox): List<MailJob> {
    // Any exception from cleanup is swallowed, so the listing below still runs.
    runCatching { outbox.cleanup() }
    return outbox.all()
}
