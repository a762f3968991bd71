package com.obbelia.frittenfax

import android.content.Context
import com.obbelia.frittenfax.work.MonitorScheduler
import com.obbelia.frittenfax.work.ReceiveScheduler

/** Sync both the monitor and the receive schedulers. */
fun syncSchedulers(context: Context) {
    // Both schedulers are synced on every call, monitor first, then receive.
    MonitorScheduler.sync(context)
    ReceiveScheduler.sync(context)
}
