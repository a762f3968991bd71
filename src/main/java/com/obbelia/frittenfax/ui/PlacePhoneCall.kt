package com.obbelia.frittenfax.ui

import android.content.Context

/** Shared call placement used by both "call" and mic-permission grants. */
internal suspend fun placePhoneCall(
    number: String,
    name: String,
    context: Context,
    texts: PhoneToasts,
    onNeedsSetup: () -> Unit,
) {
    // Argument order differs here: number and name come after onNeedsSetup.
    placeCallWithSettings(context, texts, onNeedsSetup, number, name)
}
