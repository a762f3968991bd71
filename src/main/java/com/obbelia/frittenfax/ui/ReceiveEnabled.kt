package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.data.FaxSettings

/** Whether receiving is enabled in settings. */
internal suspend fun isReceiveEnabled(context: Context): Boolean = FaxSettings(context).load().receiveEnabled
