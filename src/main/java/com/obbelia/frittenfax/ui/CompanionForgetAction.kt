package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.companion.Companion

/** Forgets the companion, keeping the default for the second option. */
internal suspend fun forgetCompanion(app: Context) {
    // Exceptions from forgetting reach the caller; nothing is caught here.
    Companion.forget(app)
}
