package com.obbelia.frittenfax.phone

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Local Network Access ab API 37: für Verbindungen ins LAN braucht die App
 * die Permission `ACCESS_LOCAL_NETWORK`.
 */
object LocalNetworkAccess {

    const val PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK"
    /**
     * Below this level mustAsk is always false, whatever checkSelfPermission reports. From this
     * level on, any result other than PERMISSION_GRANTED means asking.
     */
    private const val FIRST_SDK = 37

    /**
     * Muss diese Installation fragen?
     *
     * Nur auf API 37+, nur wenn noch nicht erteilt.
     */
    fun missing(context: Context): Boolean =
        mustAsk(Build.VERSION.SDK_INT, granted = context.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED)

    /**
     * Entscheidungslogik (Android-frei, unit-testbar).
     */
    fun mustAsk(sdk: Int, granted: Boolean): Boolean = sdk >= FIRST_SDK && !granted
}
