/*
 * Suspending UI action that hands clearing the removed notice to Companion.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.companion.Companion

internal suspend fun clearRemovedNotice(app: Context) {
    Companion.clearRemovedNotice(app)
}
