package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.companion.Companion

/** Retries a refresh with the default for the second option. */
internal suspend fun retryRefresh(app: Context) {
    // Takes the default second option, unlike refreshCompanion, which passes false.
    Companion.refresh(app)
}
