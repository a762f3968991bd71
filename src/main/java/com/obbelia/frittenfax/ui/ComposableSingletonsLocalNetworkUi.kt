/*
 * Keeps one composable lambda with a RowScope receiver, built once on the object and reused, that
 * shows local_network_allow as a Text for a button's content slot. It asks the composer whether to
 * run, wraps the Text in a trace section while tracing is active, and otherwise skips its group.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.obbelia.frittenfax.R

internal object `ComposableSingletons$LocalNetworkUiKt` {

    //region button text

    val `lambda$-1674236973`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1674236973, false,
        { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C78@3723L44,78@3718L50:LocalNetworkUi.kt#uhkhtw")
            // Skips re-execution when nothing changed since the last composition
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    // The key passed here matches the one given to composableLambdaInstance, so
                    // the trace section is tied to this lambda.
                    traceEventStart(-1674236973, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$LocalNetworkUiKt.lambda\$-1674236973.<anonymous> (LocalNetworkUi.kt:78)")
                }
                Text(stringResource(R.string.local_network_allow))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // On the skip path the Text from the previous run is kept and the resource is not
                // looked up.
                composer.skipToGroupEnd()
            }
        }
    )
    //endregion
}
