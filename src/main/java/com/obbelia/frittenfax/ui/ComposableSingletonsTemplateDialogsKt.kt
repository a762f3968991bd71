/*
 * Holds nine composable lambdas as fields of one object, each built once by b.b from a fixed
 * integer key, the flag false and a body, then cast to c or d. Every body runs in the same order:
 * it passes a fixed string to i.d, then asks $composer.F whether to run. If F returns true, one
 * e1.b call runs between i.h and i.g, and those two calls happen only while i.c() returns true. If
 * F returns false, only $composer.C() runs. Three lambdas take (g, Int), and six take an extra q0
 * value that they never read. Each e1.b call shows one string resource, except one that shows a
 * literal.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.q0
import androidx.compose.material3.e1
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b
import com.obbelia.frittenfax.R
import kotlin.jvm.functions.c
import kotlin.jvm.functions.d
import kotlin.t

// Cached composable lambdas used by the template dialogs.
internal object `ComposableSingletons$TemplateDialogsKt` {
    /**
     * The key 1342209562 passed to b.b is the same number that appears in this field's name and in
     * the i.h call below; every lambda in this object repeats its own key in those three places.
     */
    internal val `lambda$1342209562`: c<g, Int, t> = b.b(
        1342209562,
        false,
        { `$composer`: g, `$changed`: Int ->
            val `$dirty` = `$changed`
            // This fixed string and the text passed to i.h below name the same source file,
            // TemplateDialogs.kt.
            i.d(`$composer`, "C34@1501L34,34@1496L40:TemplateDialogs.kt#uhkhtw")
            // $dirty and 3 keeps the two low bits. With $changed = 2 the result is 2, so the first
            // argument is false. With 0, 1 or 3 it is true. The low bit alone ($dirty and 1) is
            // passed as the second argument. The text is drawn only when F returns true.
            if (`$composer`.F((`$dirty` and 3) != 2, `$dirty` and 1)) {
                // i.h here and i.g after the text each sit under their own i.c() check, so the
                // pair runs together only if i.c() gives the same answer both times.
                if (i.c()) {
                    i.h(1342209562, `$dirty`, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$TemplateDialogsKt.lambda\$1342209562.<anonymous> (TemplateDialogs.kt:34)")
                }
                // Only the first argument (the tpl_title resource) and $composer carry real
                // values. All other arguments are null, 0, 0L or false, and the final three ints
                // (0, 0, 262142) are the same in every call in this object except one.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.tpl_title, `$composer`, 0),
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    `$composer`,
                    0,
                    0,
                    262142,
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                // Runs only when F returned false. No text is drawn, and neither i.h nor i.g is
                // called.
                `$composer`.C()
            }
        },
    ) as c<g, Int, t>

    /**
     * Same shape as the lambda above, with key -1528988745. The field name writes its minus sign
     * as an underscore.
     */
    internal val `lambda$_1528988745`: c<g, Int, t> = b.b(
        -1528988745,
        false,
        { `$composer`: g, `$changed`: Int ->
            val `$dirty` = `$changed`
            i.d(`$composer`, "C86@4345L33,86@4340L39:TemplateDialogs.kt#uhkhtw")
            // The same two-bit test as in the first lambda: only $changed = 2 in the low bits
            // makes the first argument false.
            if (`$composer`.F((`$dirty` and 3) != 2, `$dirty` and 1)) {
                if (i.c()) {
                    i.h(-1528988745, `$dirty`, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$TemplateDialogsKt.lambda\$-1528988745.<anonymous> (TemplateDialogs.kt:86)")
                }
                // Shows the tpl_name resource, with all other arguments matching the first lambda.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.tpl_name, `$composer`, 0),
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    `$composer`,
                    0,
                    0,
                    262142,
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                `$composer`.C()
            }
        },
    ) as c<g, Int, t>

    /**
     * Third and last lambda of the (g, Int) shape. The other six fields add a q0 parameter.
     */
    internal val `lambda$1544284264`: c<g, Int, t> = b.b(
        1544284264,
        false,
        { `$composer`: g, `$changed`: Int ->
            val `$dirty` = `$changed`
            i.d(`$composer`, "C82@4016L33,82@4011L39:TemplateDialogs.kt#uhkhtw")
            if (`$composer`.F((`$dirty` and 3) != 2, `$dirty` and 1)) {
                if (i.c()) {
                    i.h(1544284264, `$dirty`, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$TemplateDialogsKt.lambda\$1544284264.<anonymous> (TemplateDialogs.kt:82)")
                }
                // Shows the tpl_save resource.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.tpl_save, `$composer`, 0),
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    `$composer`,
                    0,
                    0,
                    262142,
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                `$composer`.C()
            }
        },
    ) as c<g, Int, t>

    /**
     * First of six lambdas that take a leading q0 parameter. The body never reads it, so only
     * $composer and $changed affect what happens.
     */
    internal val `lambda$1646712129`: d<q0, g, Int, t> = b.b(
        1646712129,
        false,
        { it: q0, `$composer`: g, `$changed`: Int ->
            val `$dirty` = `$changed`
            i.d(`$composer`, "C56@2891L36,56@2886L42:TemplateDialogs.kt#uhkhtw")
            // The mask 0x11 (17) keeps bits 0 and 4. If $dirty = 16 the result is 16, so the first
            // argument is false. If $dirty is 0, 1 or 17, it is true. Bit 0 is still passed as the
            // second argument.
            if (`$composer`.F((`$dirty` and 0x11) != 16, `$dirty` and 1)) {
                if (i.c()) {
                    i.h(1646712129, `$dirty`, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$TemplateDialogsKt.lambda\$1646712129.<anonymous> (TemplateDialogs.kt:56)")
                }
                // Shows the close_plain resource.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.close_plain, `$composer`, 0),
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    `$composer`,
                    0,
                    0,
                    262142,
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                // Reached only when F returned false, as in every lambda here.
                `$composer`.C()
            }
        },
    ) as d<q0, g, Int, t>

    /**
     * Its body matches lambda$1528703373 except for the key and the i.d and i.h strings. Both show
     * R.string.cancel.
     */
    internal val `lambda$1922096209`: d<q0, g, Int, t> = b.b(
        1922096209,
        false,
        { it: q0, `$composer`: g, `$changed`: Int ->
            val `$dirty` = `$changed`
            i.d(`$composer`, "C68@3538L31,68@3533L37:TemplateDialogs.kt#uhkhtw")
            if (`$composer`.F((`$dirty` and 0x11) != 16, `$dirty` and 1)) {
                if (i.c()) {
                    i.h(1922096209, `$dirty`, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$TemplateDialogsKt.lambda\$1922096209.<anonymous> (TemplateDialogs.kt:68)")
                }
                // Shows the cancel resource, the only resource used by two lambdas in this object.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.cancel, `$composer`, 0),
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    `$composer`,
                    0,
                    0,
                    262142,
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                `$composer`.C()
            }
        },
    ) as d<q0, g, Int, t>

    /**
     * This lambda's i.d string is shorter than the others', and its text does not come from a
     * resource.
     */
    internal val `lambda$_1008065942`: d<q0, g, Int, t> = b.b(
        -1008065942,
        false,
        { it: q0, `$composer`: g, `$changed`: Int ->
            val `$dirty` = `$changed`
            i.d(`$composer`, "C50@2722L10:TemplateDialogs.kt#uhkhtw")
            if (`$composer`.F((`$dirty` and 0x11) != 16, `$dirty` and 1)) {
                if (i.c()) {
                    i.h(-1008065942, `$dirty`, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$TemplateDialogsKt.lambda\$-1008065942.<anonymous> (TemplateDialogs.kt:50)")
                }
                // This is the only call here whose first argument is a string literal rather than
                // a resource lookup. It is also the only one where the argument after $composer is
                // 6 instead of 0.
                e1.b(
                    "\uD83D\uDDD1",
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    `$composer`,
                    6,
                    0,
                    262142,
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                // When F returns false, the literal is not drawn either.
                `$composer`.C()
            }
        },
    ) as d<q0, g, Int, t>

    /**
     * Same 0x11 test and structure as the other q0 lambdas, with key -1219645700.
     */
    internal val `lambda$_1219645700`: d<q0, g, Int, t> = b.b(
        -1219645700,
        false,
        { it: q0, `$composer`: g, `$changed`: Int ->
            val `$dirty` = `$changed`
            i.d(`$composer`, "C97@4848L36,97@4843L42:TemplateDialogs.kt#uhkhtw")
            if (`$composer`.F((`$dirty` and 0x11) != 16, `$dirty` and 1)) {
                if (i.c()) {
                    i.h(-1219645700, `$dirty`, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$TemplateDialogsKt.lambda\$-1219645700.<anonymous> (TemplateDialogs.kt:97)")
                }
                // Shows the tpl_save_ok resource.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.tpl_save_ok, `$composer`, 0),
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    `$composer`,
                    0,
                    0,
                    262142,
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                `$composer`.C()
            }
        },
    ) as d<q0, g, Int, t>

    /**
     * The second lambda that shows R.string.cancel. Its key and source strings differ from
     * lambda$1922096209.
     */
    internal val `lambda$1528703373`: d<q0, g, Int, t> = b.b(
        1528703373,
        false,
        { it: q0, `$composer`: g, `$changed`: Int ->
            val `$dirty` = `$changed`
            i.d(`$composer`, "C99@4964L31,99@4959L37:TemplateDialogs.kt#uhkhtw")
            if (`$composer`.F((`$dirty` and 0x11) != 16, `$dirty` and 1)) {
                if (i.c()) {
                    i.h(1528703373, `$dirty`, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$TemplateDialogsKt.lambda\$1528703373.<anonymous> (TemplateDialogs.kt:99)")
                }
                // Same arguments as the cancel call in lambda$1922096209.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.cancel, `$composer`, 0),
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    `$composer`,
                    0,
                    0,
                    262142,
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                `$composer`.C()
            }
        },
    ) as d<q0, g, Int, t>

    /**
     * Last field of the object, with key 398333587 repeated in the i.h call.
     */
    internal val `lambda$398333587`: d<q0, g, Int, t> = b.b(
        398333587,
        false,
        { it: q0, `$composer`: g, `$changed`: Int ->
            val `$dirty` = `$changed`
            i.d(`$composer`, "C66@3400L35,66@3395L41:TemplateDialogs.kt#uhkhtw")
            if (`$composer`.F((`$dirty` and 0x11) != 16, `$dirty` and 1)) {
                if (i.c()) {
                    i.h(398333587, `$dirty`, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$TemplateDialogsKt.lambda\$398333587.<anonymous> (TemplateDialogs.kt:66)")
                }
                // Shows the tpl_delete resource.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.tpl_delete, `$composer`, 0),
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    `$composer`,
                    0,
                    0,
                    262142,
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                // Only this call runs when F returned false.
                `$composer`.C()
            }
        },
    ) as d<q0, g, Int, t>
}
