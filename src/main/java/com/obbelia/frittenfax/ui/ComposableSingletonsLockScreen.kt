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

/**
 * Kept in an object, the lambda is built once and shared across compositions. The false flag is
 * fine because nothing is captured.
 */
internal object `ComposableSingletons$LockScreenKt` {

    //region button text

    val `lambda$-502455420`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-502455420, false,
        { _: RowScope, compose: Composer, changed: Int ->
            sourceInformation(compose, "C45@2214L36,45@2209L42:LockScreen.kt#uhkhtw")
            // Skips re-execution when nothing changed since the last composition
            if (compose.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                // This key must stay equal to the one passed to composableLambdaInstance; change
                // both together.
                if (isTraceInProgress()) {
                    traceEventStart(-502455420, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$LockScreenKt.lambda\$-502455420.<anonymous> (LockScreen.kt:45)")
                }
                Text(stringResource(R.string.lock_unlock))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                compose.skipToGroupEnd()
            }
        }
    )
    //endregion
}
