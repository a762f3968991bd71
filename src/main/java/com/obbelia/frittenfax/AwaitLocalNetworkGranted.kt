package com.obbelia.frittenfax

import android.content.Context
import com.obbelia.frittenfax.ui.onLocalNetworkGranted

/** Hands a local-network grant on to [onLocalNetworkGranted]. */
suspend fun awaitLocalNetworkGranted(context: Context) = onLocalNetworkGranted(context)
