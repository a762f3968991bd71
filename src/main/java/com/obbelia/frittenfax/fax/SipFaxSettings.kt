package com.obbelia.frittenfax.fax

import android.content.Context
import android.net.ConnectivityManager
import java.net.InetAddress

/**
 * DNS servers of the active network. Empty when there is no network or any exception occurs.
 */
fun sipDnsServers(context: Context): List<InetAddress> = try {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    connectivity.getLinkProperties(connectivity.activeNetwork)?.dnsServers.orEmpty()
} catch (_: Exception) {
    emptyList()
}
