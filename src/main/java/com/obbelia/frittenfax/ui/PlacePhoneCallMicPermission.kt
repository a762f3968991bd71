package com.obbelia.frittenfax.ui

import android.content.Context

/** Shared call placement used by both "call" and mic-permission grants. */
internal suspend fun placeMicPermissionCall(
    pair: Pair<String, String>,
    context: Context,
    texts: PhoneToasts,
    onNeedsSetup: () -> Unit,
) {
    // The pair holds the number first and the name second.
    placeCallWithSettings(context, texts, onNeedsSetup, pair.first, pair.second)
}
