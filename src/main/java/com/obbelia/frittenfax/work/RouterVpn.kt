package com.obbelia.frittenfax.work

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** VPN zur FRITZ!Box: ob gerade ein VPN läuft, für den Postausgang und die Einstellungen. */
object RouterVpn {
    data class Status(val running: Boolean)

    private val _status = MutableStateFlow(Status(running = false))
    val status: StateFlow<Status> = _status

    private var watching = false
    private val vpns = mutableSetOf<Network>()

    /** Follows the VPN networks of the device for the life of the process; once is enough. */
    @Synchronized
    fun watch(context: Context) {
        if (watching) return
        val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java) ?: return
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        cm.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = changed { vpns += network }
            override fun onLost(network: Network) = changed { vpns -= network }
        })
        watching = true
    }

    private fun changed(block: () -> Unit) {
        synchronized(vpns) {
            block()
            _status.value = Status(running = vpns.isNotEmpty())
        }
    }
}
