/*
 * Shows and toggles automatic fax reception from a Quick Settings tile. Both the click path and
 * the redraw path call status, which blocks on the edition check and on loading settings and
 * credentials. A click either sends the user to the app's settings or flips the receive flag kept
 * by SipFaxSettings, asks ReceiveScheduler to sync, and redraws the tile.
 */
package com.obbelia.frittenfax.widget

import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.obbelia.frittenfax.MainActivity
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.data.CredentialStore
import com.obbelia.frittenfax.data.FaxSettings
import com.obbelia.frittenfax.fax.SipFaxSettings
import com.obbelia.frittenfax.license.Editions
import com.obbelia.frittenfax.license.Feature
import com.obbelia.frittenfax.work.ReceiveScheduler
import kotlinx.coroutines.runBlocking

/** Quick Settings toggle for automatic fax reception (the background sync). */
class ReceiveTileService : TileService() {

    override fun onStartListening() {
        refresh()
    }

    override fun onClick() {
        // Reception counts as available only with the EMPFANG feature plus a non-blank calling
        // number whose credentials are stored; otherwise the click opens settings instead of
        // toggling.
        val (receiveAvailable, receiveOn) = status()
        if (!receiveAvailable) {
            openApp(MainActivity.ACTION_OPEN_SETTINGS)
            return
        }
        runBlocking {
            val store = SipFaxSettings(this@ReceiveTileService)
            val current = store.load()
            store.save(current.copy(receive = !receiveOn))
        }
        // A failing sync is swallowed, so the tile still redraws from the saved flag.
        runCatching { ReceiveScheduler.sync(this) }
        refresh()
    }

    /** Returns (feature allowed and credentials set up, reception enabled). */
    private fun status(): Pair<Boolean, Boolean> = runBlocking {
        val featureOk = Editions.awaitReady().allows(Feature.EMPFANG)
        val store = FaxSettings(this@ReceiveTileService)
        val s = store.load()
        // A blank calling number counts as not set up, without reading credentials.
        val passwordOk = if (s.callingNumber.isNotBlank()) CredentialStore(this@ReceiveTileService).load() != null else false
        Pair(featureOk && passwordOk, SipFaxSettings(this@ReceiveTileService).load().receive)
    }

    private fun refresh() {
        val tile = qsTile ?: return
        // The edition is checked on its own so the subtitle can tell a missing edition from
        // missing setup; any failure counts as not allowed.
        val editionOk = runCatching { runBlocking { Editions.awaitReady().allows(Feature.EMPFANG) } }.getOrDefault(false)
        // If status throws, the tile shows as unavailable.
        val (ready, enabled) = runCatching { status() }.getOrDefault(false to false)
        tile.label = getString(R.string.tile_receive)
        tile.state = when {
            !ready -> Tile.STATE_UNAVAILABLE
            enabled -> Tile.STATE_ACTIVE
            else -> Tile.STATE_INACTIVE
        }
        // Tile subtitles exist only from API 29 (Q) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = when {
                !editionOk -> getString(R.string.feature_pro)
                !ready -> getString(R.string.tile_receive_setup)
                enabled -> getString(R.string.tile_on)
                else -> getString(R.string.tile_off)
            }
        }
        tile.updateTile()
    }
}
