package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obbelia.frittenfax.companion.CompanionPairing
import com.obbelia.frittenfax.companion.PairOffer
import kotlinx.coroutines.CoroutineScope

/** Binds the section's state to [takeQr], giving the scanner a plain text callback. */
internal fun qrScannedHandler(
    pairing: State<CompanionPairing>,
    confirmReplace: MutableState<PairOffer?>,
    scope: CoroutineScope,
    busy: MutableState<String?>,
    app: Context,
    success: MutableState<Pair<String, String>?>,
    error: MutableState<Throwable?>,
    takeQr: (
        State<CompanionPairing>,
        MutableState<PairOffer?>,
        CoroutineScope,
        MutableState<String?>,
        Context,
        MutableState<Pair<String, String>?>,
        MutableState<Throwable?>,
        String,
    ) -> Unit,
): (String) -> Unit = { qr ->
    takeQr(pairing, confirmReplace, scope, busy, app, success, error, qr)
}
