/*
 * Suspending UI action that refreshes the companion, passing false explicitly for the second
 * option.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.companion.Companion

internal suspend fun refreshCompanion(app: Context) {
    Companion.refresh(app, false)
}
