package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.data.FaxSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Whether receiving is enabled in settings. */
internal suspend fun isReceiveEnabled(context: Context): Boolean = FaxSettings(context).load().receiveEnabled

/**
 * The stored receive flag as it changes. Reception is one setting for the fax section, the SIP
 * section and the tile: each switch follows it, so saving one section never writes an older value back.
 */
internal fun receiveEnabledChanges(context: Context): Flow<Boolean> =
    FaxSettings(context).settings.map { it.receiveEnabled }.distinctUntilChanged()
