/*
 * Keeps one lambda, built once on first use and then shared, that passes the send_route_box string
 * to e1.b between i.c()-guarded i.h and i.g calls, or calls composer.C when composer.F returns
 * false.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.material3.e1
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b

import com.obbelia.frittenfax.R

internal object `ComposableSingletons$CompanionSendKt` {
    /**
     * The key -945694148 given to b.b is the same one passed as the first argument to i.h below.
     */
    val `lambda$_945694148`: Function2<g, Int, Unit> = b.b(-945694148, false) { composer: g, changed: Int ->
        i.d(composer, "C44@2234L39,44@2229L45:CompanionSend.kt#uhkhtw")
        if (composer.F((changed and 3) != 2, changed and 1)) {
            if (i.c()) {
                i.h(-945694148, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$CompanionSendKt.lambda\$-945694148.<anonymous> (CompanionSend.kt:44)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.send_route_box, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
    } as Function2<g, Int, Unit>
}
