package com.obbelia.frittenfax.work

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Whether the active network uses Wi-Fi transport. */
fun Context.isOnWifi(): Boolean {
    // A missing connectivity service or no active network (null capabilities) counts as not on
    // Wi-Fi.
    val cm = getSystemService(ConnectivityManager::class.java) ?: return false
    val net = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return net.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
}

/** Whether the active network uses Wi-Fi or VPN transport. */
fun Context.isOnWifiOrVpn(): Boolean {
    val cm = getSystemService(ConnectivityManager::class.java) ?: return false
    val net = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    // A VPN counts whatever network it runs over, so a VPN on mobile data also returns true.
    return net.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        net.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
}
