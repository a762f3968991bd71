/*
 * Holds one composable slot with an ignored q0 parameter. It passes the text from R.string.close
 * to e1.b when composer.F returns true and calls composer.C() otherwise.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.q0
import androidx.compose.material3.e1
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b

import com.obbelia.frittenfax.R

object `ComposableSingletons$FaxViewScreenKt` {
    // Überspringt sich selbst, solange sich die Eingaben nicht geändert haben.
    internal val `lambda$241399958` = b.b(241399958, false, { _: q0, composer: g, changed: Int ->
        i.d(composer, "C127@5527L30,127@5522L36:FaxViewScreen.kt#uhkhtw")
        // With bits 0x11 of changed equal to 16, as for changed = 0x10, the first argument is
        // false and the else branch runs; changed = 0x01 masks to 1 and runs the body.
        if (composer.F((changed and 0x11) != 16, changed and 1)) {
            if (i.c()) {
                i.h(241399958, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$FaxViewScreenKt.lambda\$241399958.<anonymous> (FaxViewScreen.kt:127)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.close, composer, 0), null, 0L, null, 0L, null, null, null, 0L,
                null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
        Unit
    }) as (q0, g, Int) -> Unit
}
