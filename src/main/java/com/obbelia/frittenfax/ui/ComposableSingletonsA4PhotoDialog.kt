/*
 * Keeps four fixed lambdas for the A4 photo dialog. Each one is created once, when the object is
 * initialised, by passing an integer key, false and a body to b.b, and is then cast to Function2
 * or Function3. Every body runs the same steps in order: i.d with a fixed string, then a
 * composer.F test, then i.h and i.g, each under its own i.c() check. Between those two calls sits
 * one e1.b call whose first argument is a string resource. On the other branch only composer.C()
 * runs.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.q0
import androidx.compose.material3.e1
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b
import com.obbelia.frittenfax.R

// Cached composable lambdas used by the A4 photo dialog.
object `ComposableSingletons$A4PhotoDialogKt` {
    /**
     * The key 1651955103 appears in three places that are kept equal: the field name, the first
     * argument to b.b and the first argument to i.h. The q0 parameter is never read.
     */
    internal val `lambda$1651955103`: Function3<q0, g, Int, Unit> = b.b(
        1651955103,
        false,
        { it: q0, composer: g, changed: Int ->
            i.d(composer, "C122@6601L41,122@6596L47:A4PhotoDialog.kt#uhkhtw")
            // Runs only when the group has to be recomposed, otherwise skips it
            if (composer.F((changed and 17) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        1651955103,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$A4PhotoDialogKt.lambda\$1651955103.<anonymous> (A4PhotoDialog.kt:122)"
                    )
                }
                // Only the first argument is set, to R.string.logo_crop_rotate resolved through
                // androidx.compose.ui.res.b.c with the composer. Every other slot is null, 0L, 0
                // or false, and the trailing 0, 0, 262142 match every other call in this file.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.logo_crop_rotate, composer, 0),
                    null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                    composer, 0, 0, 262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                // When composer.F returns false, only composer.C() runs, so neither the resource
                // lookup nor e1.b is reached.
                composer.C()
            }
        } as Function3<q0, g, Int, Unit>
    ) as Function3<q0, g, Int, Unit>

    /**
     * A negative key is written in the field name with an underscore in place of the minus sign:
     * key -1853505331 gives lambda$_1853505331, while the i.h string keeps the minus sign.
     */
    internal val `lambda$_1853505331`: Function3<q0, g, Int, Unit> = b.b(
        -1853505331,
        false,
        { it: q0, composer: g, changed: Int ->
            i.d(composer, "C134@7235L31,134@7230L37:A4PhotoDialog.kt#uhkhtw")
            // Worked example for the 17 mask: changed = 16 gives 16 and 17 = 16, so the first
            // argument is false. changed = 17 gives 17 and changed = 0 gives 0, and both make it
            // true. The second argument is the lowest bit of changed.
            if (composer.F((changed and 17) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -1853505331,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$A4PhotoDialogKt.lambda\$-1853505331.<anonymous> (A4PhotoDialog.kt:134)"
                    )
                }
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.cancel, composer, 0),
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

    /**
     * This lambda has no q0 parameter, only the composer and the changed flags, so its test below
     * masks with 3 and compares with 2 where the Function3 fields use 17 and 16. For example,
     * changed = 2 gives a false first argument.
     */
    internal val `lambda$_222091992`: Function2<g, Int, Unit> = b.b(
        -222091992,
        false,
        { composer: g, changed: Int ->
            i.d(composer, "C49@2030L36,49@2025L42:A4PhotoDialog.kt#uhkhtw")
            if (composer.F((changed and 3) != 2, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -222091992,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$A4PhotoDialogKt.lambda\$-222091992.<anonymous> (A4PhotoDialog.kt:49)"
                    )
                }
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.photo_title, composer, 0),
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

    internal val `lambda$1494424079`: Function3<q0, g, Int, Unit> = b.b(
        1494424079,
        false,
        { it: q0, composer: g, changed: Int ->
            i.d(composer, "C132@7117L38,132@7112L44:A4PhotoDialog.kt#uhkhtw")
            if (composer.F((changed and 17) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(1494424079, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$A4PhotoDialogKt.lambda\$1494424079.<anonymous> (A4PhotoDialog.kt:132)")
                }
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.logo_crop_use, composer, 0),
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
