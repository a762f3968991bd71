/*
 * Builds the sent list by merging local outbox jobs with box copies and sender names through
 * SentLogic.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.data.BoxSentCopies
import com.obbelia.frittenfax.data.Outbox
import com.obbelia.frittenfax.data.SenderNames
import com.obbelia.frittenfax.data.SentEntry
import com.obbelia.frittenfax.data.SentLogic

/** Lokale Sendungen (Outbox) und Box-Kopien zusammenführen (SentLogic). */
internal suspend fun loadSentEntries(context: Context): List<SentEntry> {
    // A failure here falls back to an empty map; failures in the other loads propagate.
    val names = runCatching { SenderNames.load(context) }.getOrDefault(emptyMap())
    val local = Outbox(context).all()
    val boxAll = BoxSentCopies.list(context)
    return SentLogic.entries(local, boxAll, names)
}
