package com.obbelia.frittenfax.work

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** VPN zur FRITZ!Box: ob gerade ein VPN läuft, für den Postausgang und die Einstellungen. */
object RouterVpn {
    data class Status(val running: Boolean)

    private val _status = MutableStateFlow(Status(running = false))
    val status: StateFlow<Status> = _status

    /** The VPN app the box's WireGuard connection is set up in. */
    private const val APP = "com.wireguard.android"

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

    fun installed(context: Context): Boolean =
        context.packageManager.getLaunchIntentForPackage(APP) != null

    fun open(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(APP) ?: return
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The store page of the VPN app; the web page where no store app is there. */
    fun install(context: Context) {
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$APP"))
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$APP"))
        runCatching { context.startActivity(store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { runCatching { context.startActivity(web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
    }

    private fun changed(block: () -> Unit) {
        synchronized(vpns) {
            block()
            _status.value = Status(running = vpns.isNotEmpty())
        }
    }
}
