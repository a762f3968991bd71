package com.obbelia.frittenfax.data

import android.content.Context
import com.obbelia.frittenfax.ui.loadSentEntries

/** Die Versandliste: die Aufträge dieses Geräts und die Sendekopien der Box. */
suspend fun Outbox.Companion.loadSent(context: Context): List<SentEntry> = loadSentEntries(context)
