/*
 * Keeps two fixed lambdas for the CAPI status dialog, each created once at object initialisation
 * through b.b. One takes (g, Int) and the other takes (q0, g, Int). Both run i.d, a composer.F
 * test, i.h and i.g under i.c(), and a single e1.b call with a string resource. Both fall back to
 * composer.C() when the test is false.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.q0
import androidx.compose.material3.e1
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b
import com.obbelia.frittenfax.R

// Cached composable lambdas used by the CAPI status dialog.
object `ComposableSingletons$CapiStatusDialogKt` {
    /**
     * This lambda takes no q0 parameter, so its test masks changed with 3 and compares with 2:
     * changed = 2 gives false and changed = 3 gives true.
     */
    internal val `lambda$_2083544091`: Function2<g, Int, Unit> = b.b(
        -2083544091,
        false,
        { composer: g, changed: Int ->
            i.d(composer, "C20@848L40,20@843L46:CapiStatusDialog.kt#uhkhtw")
            // Runs only when the group has to be recomposed, otherwise skips it
            if (composer.F((changed and 3) != 2, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -2083544091,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$CapiStatusDialogKt.lambda\$-2083544091.<anonymous> (CapiStatusDialog.kt:20)"
                    )
                }
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.capi_test_title, composer, 0),
                    null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                    composer, 0, 0, 262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        } as Function2<g, Int, Unit>
    ) as Function2<g, Int, Unit>

    /**
     * This lambda takes a q0 parameter that it never reads. Its test masks with 17 and compares
     * with 16, and its key -109367202 is written with an underscore in the field name.
     */
    internal val `lambda$_109367202`: Function3<q0, g, Int, Unit> = b.b(
        -109367202,
        false,
        { it: q0, composer: g, changed: Int ->
            i.d(composer, "C29@1234L27,29@1229L33:CapiStatusDialog.kt#uhkhtw")
            if (composer.F((changed and 17) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -109367202,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$CapiStatusDialogKt.lambda\$-109367202.<anonymous> (CapiStatusDialog.kt:29)"
                    )
                }
                // Passes R.string.ok in the first slot, with the same default values and trailing
                // 0, 0, 262142 as the title lambda above.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.ok, composer, 0),
                    null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                    composer, 0, 0, 262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        } as Function3<q0, g, Int, Unit>
    ) as Function3<q0, g, Int, Unit>
}
