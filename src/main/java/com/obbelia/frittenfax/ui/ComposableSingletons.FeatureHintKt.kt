/*
 * Holds two composable slots, each with an ignored q0 parameter, that pass the texts from
 * R.string.edition_enter_key and R.string.edition_more to e1.b. Both follow the same order as the
 * other slot objects: a location string, a composer.F test on bits 0x11 of changed, an i.h/i.g
 * pair guarded by i.c(), and composer.C() when the test fails.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.q0
import androidx.compose.material3.e1
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b

import com.obbelia.frittenfax.R

/** Slot-Lambdas des Feature-Hinweises. */
object `ComposableSingletons$FeatureHintKt` {
    // Jeder Slot überspringt sich selbst, solange sich seine Eingaben nicht geändert haben.
    internal val `lambda$_1142799378` = b.b(-1142799378, false, { _: q0, composer: g, changed: Int ->
        i.d(composer, "C135@6514L42,135@6509L48:FeatureHint.kt#uhkhtw")
        if (composer.F((changed and 0x11) != 16, changed and 1)) {
            if (i.c()) {
                // The key -1142799378 here matches the b.b key and the field name _1142799378.
                i.h(-1142799378, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$FeatureHintKt.lambda\$-1142799378.<anonymous> (FeatureHint.kt:135)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.edition_enter_key, composer, 0), null, 0L, null, 0L, null, null,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
        Unit
    }) as (q0, g, Int) -> Unit
    /**
     * Key -1713797938 must stay distinct from the other slot key in this object and in step with
     * its i.h call below.
     */
    internal val `lambda$_1713797938` = b.b(-1713797938, false, { _: q0, composer: g, changed: Int ->
        i.d(composer, "C143@6965L37,143@6960L43:FeatureHint.kt#uhkhtw")
        if (composer.F((changed and 0x11) != 16, changed and 1)) {
            if (i.c()) {
                i.h(-1713797938, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$FeatureHintKt.lambda\$-1713797938.<anonymous> (FeatureHint.kt:143)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.edition_more, composer, 0), null, 0L, null, 0L, null, null, null,
                0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
        Unit
    }) as (q0, g, Int) -> Unit

}
