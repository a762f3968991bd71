/*
 * Removes the stored license on the IO dispatcher; the caller suspends until removal finishes.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.license.LicenseStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Entfernt die gespeicherte Lizenz. */
suspend fun removeLicense(context: Context) = withContext(Dispatchers.IO) {
    // Builds a fresh LicenseStore from the given context on each call.
    LicenseStore(context).remove()
}
