package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.work.MonitorScheduler
import com.obbelia.frittenfax.work.ReceiveScheduler

/** Syncs the monitor scheduler, then the receive scheduler. */
internal fun syncSchedulers(context: Context) {
    // If the monitor sync throws, the receive sync is skipped.
    MonitorScheduler.sync(context)
    ReceiveScheduler.sync(context)
}
