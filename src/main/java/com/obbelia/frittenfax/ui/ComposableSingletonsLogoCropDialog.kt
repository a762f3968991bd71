/*
 * Keeps five composable lambdas, each built once on the object and reused, that draw a single Text
 * from a string resource. Four take a RowScope receiver for button content and read logo_crop_all,
 * cancel, logo_crop_rotate and logo_crop_use. One has no receiver and reads logo_crop_title. Each
 * body runs only when the composer asks and wraps the Text in a trace section while tracing is
 * active. When the composer skips, it jumps to the end of its group, so the earlier output is
 * kept.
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

/**
 * Like the other holders, its properties are created on first access of the object and never
 * rebuilt.
 */
internal object `ComposableSingletons$LogoCropDialogKt` {

    //region button text, title text

    val `lambda$555915656`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(555915656, false,
        { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C134@7650L38,134@7645L44:LogoCropDialog.kt#uhkhtw")
            // Skips re-execution when nothing changed since the last composition
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    // Start and end use the same guard, so a section is opened and closed only
                    // while tracing is active.
                    traceEventStart(555915656, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$LogoCropDialogKt.lambda\$555915656.<anonymous> (LogoCropDialog.kt:134)")
                }
                Text(stringResource(R.string.logo_crop_all))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Skipping leaves the last emitted Text in place without reading the resource
                // again.
                composer.skipToGroupEnd()
            }
        }
    )

    val `lambda$-1731523087`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1731523087, false,
        { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C145@8091L31,145@8086L37:LogoCropDialog.kt#uhkhtw")
            // With changed = 16, masking by 0x11 yields 16 and the first argument is false; with
            // changed = 0 the masked value is 0 and the body runs.
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-1731523087, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$LogoCropDialogKt.lambda\$-1731523087.<anonymous> (LogoCropDialog.kt:145)")
                }
                Text(stringResource(R.string.cancel))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    )

    val `lambda$-1606367348`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1606367348, false,
        { composer: Composer, changed: Int ->
            sourceInformation(composer, "C41@1690L40,41@1685L46:LogoCropDialog.kt#uhkhtw")
            // Masks only the low two bits: changed = 2 gives 2, so the first argument is false and
            // changed and 1 is 0; 0, 1 or 3 give true.
            if (composer.shouldExecute((changed and 0b0011) != 0b0010, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-1606367348, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$LogoCropDialogKt.lambda\$-1606367348.<anonymous> (LogoCropDialog.kt:41)")
                }
                // This is the only lambda here without a receiver; it shows logo_crop_title.
                Text(stringResource(R.string.logo_crop_title))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    )

    val `lambda$-358612257`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-358612257, false,
        { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C132@7454L41,132@7449L47:LogoCropDialog.kt#uhkhtw")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-358612257, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$LogoCropDialogKt.lambda\$-358612257.<anonymous> (LogoCropDialog.kt:132)")
                }
                // The string is read from the current resources each time this body runs.
                Text(stringResource(R.string.logo_crop_rotate))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    )

    val `lambda$-1301864781`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1301864781, false,
        { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C143@7973L38,143@7968L44:LogoCropDialog.kt#uhkhtw")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-1301864781, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$LogoCropDialogKt.lambda\$-1301864781.<anonymous> (LogoCropDialog.kt:143)")
                }
                // Same pattern as the other button lambdas, with logo_crop_use as the resource.
                Text(stringResource(R.string.logo_crop_use))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    )
    //endregion
}
