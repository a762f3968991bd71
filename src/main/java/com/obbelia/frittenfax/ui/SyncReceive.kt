package com.obbelia.frittenfax.ui

import android.content.Context

import com.obbelia.frittenfax.work.ReceiveScheduler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reconcile the receive scheduler with the current settings. */
suspend fun syncReceive(context: Context) {
    // Runs on the IO dispatcher, so scheduler work never blocks the caller's thread.
    withContext(Dispatchers.IO) { ReceiveScheduler.sync(context) }
}
