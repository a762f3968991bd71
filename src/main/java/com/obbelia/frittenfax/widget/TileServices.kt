/*
 * Starts MainActivity from a Quick Settings tile with the given action, collapses the shade, and
 * picks the startActivityAndCollapse overload by API level.
 */
package com.obbelia.frittenfax.widget

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService
import com.obbelia.frittenfax.MainActivity

/** Opens [MainActivity] with the given action and collapses the shade. */
internal fun TileService.openApp(action: String) {
    // A service has no task of its own, so NEW_TASK is needed; CLEAR_TOP reuses an existing
    // MainActivity instead of stacking another.
    val intent = Intent(this, MainActivity::class.java)
        .setAction(action)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // From API 34 the framework takes a PendingIntent here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startActivityAndCollapse(
            PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
    } else {
        @Suppress("DEPRECATION") // API 33: Intent-based overload
        startActivityAndCollapse(intent)
    }
}
