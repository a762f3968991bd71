/*
 * Holds one composable slot lambda. When composer.F lets the body run, it passes FaxIcons.check to
 * FaxIcon_ww6aTOc together with a t0.o value and fixed trailing numbers.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.t0
import androidx.compose.material3.r
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b
import androidx.compose.ui.h

import com.obbelia.frittenfax.ui.theme.FaxIcons

/** Häkchen-Symbol der Fax-Chips. */
object `ComposableSingletons$FaxChipsKt` {
    // Überspringt sich selbst, solange sich die Eingaben nicht geändert haben.
    internal val `lambda$_1333748096` =
        b.b(-1333748096, false, { composer: g, changed: Int ->
            i.d(composer, "C31@1287L73:FaxChips.kt#uhkhtw")
            // Uses the two-parameter test: changed = 2 masks to 2 and makes the first argument
            // false, so composer.C() runs instead of the icon call.
            if (composer.F((changed and 3) != 2, changed and 1)) {
                if (i.c()) {
                    i.h(-1333748096, changed, -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$FaxChipsKt.lambda\$-1333748096.<anonymous> (FaxChips.kt:31)")
                }
                FaxIcon_ww6aTOc(
                    FaxIcons.check, null, t0.o(h.a_4, r.a.c()), 0L, composer, 54, 8
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
            Unit
        }) as (g, Int) -> Unit
}
