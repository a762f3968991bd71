/*
 * Keeps two lambdas, built once on first use of the object and then shared, that each pass one
 * string resource to e1.b with all other arguments fixed. Each calls i.d, tests the change bits
 * through composer.F, then calls e1.b between i.c()-guarded calls to i.h and i.g, or calls
 * composer.C instead.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.q0
import androidx.compose.material3.e1
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b

import com.obbelia.frittenfax.R

internal object `ComposableSingletons$CompanionScanKt` {
    val `lambda$1804560982`: Function2<g, Int, Unit> = b.b(1804560982, false) { composer: g, changed: Int ->
        i.d(composer, "C123@6649L41,123@6644L47:CompanionScan.kt#uhkhtw")
        // F gets true unless the low two bits of changed are exactly 10: changed = 6 gives 6 and 3
        // = 2, so false, while changed = 1 gives true.
        if (composer.F((changed and 3) != 2, changed and 1)) {
            if (i.c()) {
                i.h(1804560982, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$CompanionScanKt.lambda\$1804560982.<anonymous> (CompanionScan.kt:123)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.send_to_pc_draft, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
    } as Function2<g, Int, Unit>

    /**
     * The q0 argument is ignored, and the mask here is 17 against 16, so changed = 16 sends false
     * to F while 17 or 0 send true.
     */
    val `lambda$1844238128`: Function3<q0, g, Int, Unit> = b.b(1844238128, false) { _: q0, composer: g, changed: Int ->
        i.d(composer, "C172@9667L38,172@9662L44:CompanionScan.kt#uhkhtw")
        if (composer.F((changed and 17) != 16, changed and 1)) {
            if (i.c()) {
                i.h(1844238128, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$CompanionScanKt.lambda\$1844238128.<anonymous> (CompanionScan.kt:172)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.setup_from_pc, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
    } as Function3<q0, g, Int, Unit>
}
