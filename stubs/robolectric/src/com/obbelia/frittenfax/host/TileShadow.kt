/*
 * Stand-in for the host's Quick Settings (not part of the app): Robolectric's tile shadow lacks
 * startActivityAndCollapse(PendingIntent), the form a tile uses from API 34 on; this one sends the
 * intent, so the activity start is recorded as any other. Registered in robolectric.properties.
 */
package com.obbelia.frittenfax.host

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class ShadowQsTileService : ShadowTileService() {
    @Implementation
    protected fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        pendingIntent.send()
    }
}
