/*
 * Holds composable lambdas that each draw one Material3 Text from a string resource. Two take a
 * RowScope receiver, the shape of a button's content slot, and show lic_open_link and ok. Three
 * take no receiver and show the name, license and note of OWN_TERMS. Every body follows the same
 * order: ask the composer whether to run, open a trace section if tracing is active, emit the
 * Text, then close the trace; otherwise it skips to the end of its group.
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
 * The properties live on an object and read no enclosing locals, so each lambda is built once on
 * first access and callers always pass the identical instance.
 */
internal object `ComposableSingletons$LicensesScreenKt` {

    //region button text, license text

    val `lambda$208035419`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(208035419, false,
        { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C164@8685L38,164@8680L44:LicensesScreen.kt#uhkhtw")
            // Skips re-execution when nothing changed since the last composition
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    // Start and end share the same guard, so a trace section is opened and closed
                    // only while tracing runs; the first argument repeats this lambda's key.
                    traceEventStart(208035419, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$LicensesScreenKt.lambda\$208035419.<anonymous> (LicensesScreen.kt:164)")
                }
                Text(stringResource(R.string.lic_open_link))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Reached when the composer decided to skip: the Text from the last run stays in
                // place and stringResource is not called again.
                composer.skipToGroupEnd()
            }
        }
    )

    val `lambda$-676694760`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-676694760, false,
        { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C159@8381L27,159@8376L33:LicensesScreen.kt#uhkhtw")
            // With changed = 16, changed and 0x11 gives 16, so the first argument is false and
            // changed and 1 is 0; with changed = 17 the masked value is 17 and the first argument
            // is true.
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-676694760, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$LicensesScreenKt.lambda\$-676694760.<anonymous> (LicensesScreen.kt:159)")
                }
                Text(stringResource(R.string.ok))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    )

    val `lambda$-949625467`: Function2<Composer, Int, Unit> = composableLambdaInstance(-949625467, false,
        { composer: Composer, changed: Int ->
            sourceInformation(composer, "C116@6573L30,116@6568L36:LicensesScreen.kt#uhkhtw")
            // Without a receiver only the low two bits are masked: changed = 2 gives 2 and the
            // first argument is false, while 0, 1 or 3 make it true.
            if (composer.shouldExecute((changed and 0b0011) != 0b0010, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-949625467, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$LicensesScreenKt.lambda\$-949625467.<anonymous> (LicensesScreen.kt:116)")
                }
                // stringResource takes an Int, so OWN_TERMS.name has to be a string resource ID;
                // the string is read from the current resources each time the body runs.
                Text(stringResource(OWN_TERMS.name))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    )

    val `lambda$-1586180089`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1586180089, false,
        { composer: Composer, changed: Int ->
            sourceInformation(composer, "C115@6490L33,115@6485L39:LicensesScreen.kt#uhkhtw")
            if (composer.shouldExecute((changed and 0b0011) != 0b0010, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-1586180089, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$LicensesScreenKt.lambda\$-1586180089.<anonymous> (LicensesScreen.kt:115)")
                }
                Text(stringResource(OWN_TERMS.license))
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    )

    val `lambda$243026248`: Function2<Composer, Int, Unit> = composableLambdaInstance(243026248, false,
        { composer: Composer, changed: Int ->
            sourceInformation(composer, "C117@6655L30,117@6650L36:LicensesScreen.kt#uhkhtw")
            if (composer.shouldExecute((changed and 0b0011) != 0b0010, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(243026248, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$LicensesScreenKt.lambda\$243026248.<anonymous> (LicensesScreen.kt:117)")
                }
                // Passing the string by the named text parameter picks the same Text overload as
                // the positional calls above.
                Text(text = stringResource(OWN_TERMS.note))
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
