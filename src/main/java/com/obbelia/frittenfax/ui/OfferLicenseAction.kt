package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obbelia.frittenfax.companion.Companion
import com.obbelia.frittenfax.companion.CompanionException
import com.obbelia.frittenfax.companion.CompanionPairing

/**
 * Offers the paired PC's license if it is better; without a known status
 * nothing happens. A refused offer is reported as unreachable.
 */
internal suspend fun offerLicense(
    p: CompanionPairing,
    app: Context,
    error: MutableState<Throwable?>,
) {
    // Without a status this returns silently and leaves error untouched.
    val status = p.status ?: return
    if (!Companion.offerLicenseIfBetter(app, status, p.pcName, true)) {
        // A refusal becomes UNREACHABLE; success never clears an earlier error.
        error.value = CompanionException(CompanionException.Kind.UNREACHABLE)
    }
}
