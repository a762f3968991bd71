/*
 * Keeps seven fixed lambdas for the calls screen: five take (g, Int) and two take (q0, g, Int).
 * Three bodies call FaxComponentsKt.FaxIcon_ww6aTOc with an icon from FaxIcons.INSTANCE, and four
 * pass a string resource to e1.b. Each lambda is built once at object initialisation through b.b
 * with its own key. Each follows the same sequence: i.d, the composer.F test, then i.h and i.g
 * under i.c() around the single call, with composer.C() on the other branch.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.q0
import androidx.compose.material3.e1
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ui.theme.FaxIcons

// Cached composable lambdas used by the calls screen.
object `ComposableSingletons$CallsScreenKt` {
    /**
     * Key -304559122 matches both the field name, where an underscore stands for the minus sign,
     * and the first argument to i.h. This lambda has no q0 parameter, so its test masks with 3.
     */
    internal val `lambda$_304559122`: Function2<g, Int, Unit> = b.b(
        -304559122,
        false,
        { composer: g, changed: Int ->
            i.d(composer, "C75@3596L29:CallsScreen.kt#uhkhtw")
            // Runs only when the group has to be recomposed, otherwise skips it
            if (composer.F((changed and 3) != 2, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -304559122,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$CallsScreenKt.lambda\$-304559122.<anonymous> (CallsScreen.kt:75)"
                    )
                }
                // Passes FaxIcons.INSTANCE.getCheck() with null in the second slot and 54, 12 as
                // the last two integers. The pdf and phone calls further down put a string
                // resource in that slot and pass 6 in place of 54.
                FaxComponentsKt.FaxIcon_ww6aTOc(
                    FaxIcons.INSTANCE.getCheck(),
                    null,
                    null,
                    0L,
                    composer,
                    54,
                    12
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        } as Function2<g, Int, Unit>
    ) as Function2<g, Int, Unit>

    internal val `lambda$_436893217`: Function2<g, Int, Unit> = b.b(
        -436893217,
        false,
        { composer: g, changed: Int ->
            i.d(composer, "C80@3786L39,80@3781L45:CallsScreen.kt#uhkhtw")
            // With the 3 mask, changed = 2 gives 2 and 3 = 2, so the first argument to composer.F
            // is false. changed = 0, 1 or 3 makes it true, and the second argument is the lowest
            // bit of changed.
            if (composer.F((changed and 3) != 2, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -436893217,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$CallsScreenKt.lambda\$-436893217.<anonymous> (CallsScreen.kt:80)"
                    )
                }
                // Only the first slot is set, to R.string.calls_only_fax. Every other slot keeps
                // its null, 0L, 0 or false value, with trailing 0, 0, 262142.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.calls_only_fax, composer, 0),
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
     * This is one of the two lambdas here with a q0 parameter, which the body never reads. Its
     * test masks with 17 and compares with 16.
     */
    internal val `lambda$906626499`: Function3<q0, g, Int, Unit> = b.b(
        906626499,
        false,
        { it: q0, composer: g, changed: Int ->
            i.d(composer, "C82@3957L37,82@3952L43:CallsScreen.kt#uhkhtw")
            if (composer.F((changed and 17) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        906626499,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$CallsScreenKt.lambda\$906626499.<anonymous> (CallsScreen.kt:82)"
                    )
                }
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.calls_reload, composer, 0),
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

    internal val `lambda$_1922809503`: Function3<q0, g, Int, Unit> = b.b(
        -1922809503,
        false,
        { it: q0, composer: g, changed: Int ->
            i.d(composer, "C224@10833L43,224@10828L49:CallsScreen.kt#uhkhtw")
            // For example, changed = 16 gives 16 and 17 = 16 and so a false first argument, while
            // changed = 17 or 0 gives true.
            if (composer.F((changed and 17) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -1922809503,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$CallsScreenKt.lambda\$-1922809503.<anonymous> (CallsScreen.kt:224)"
                    )
                }
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.rec_contacts_allow, composer, 0),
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

    internal val `lambda$_1551013964`: Function2<g, Int, Unit> = b.b(
        -1551013964,
        false,
        { composer: g, changed: Int ->
            i.d(composer, "C237@11420L37,237@11398L60:CallsScreen.kt#uhkhtw")
            if (composer.F((changed and 3) != 2, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -1551013964,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$CallsScreenKt.lambda\$-1551013964.<anonymous> (CallsScreen.kt:237)"
                    )
                }
                // Here the second argument is R.string.calls_fax_to, looked up with the same
                // composer each time the body gets past composer.F, and the trailing integers are
                // 6, 12.
                FaxComponentsKt.FaxIcon_ww6aTOc(
                    FaxIcons.INSTANCE.getPdf(),
                    androidx.compose.ui.res.b.c(R.string.calls_fax_to, composer, 0),
                    null,
                    0L,
                    composer,
                    6,
                    12
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        } as Function2<g, Int, Unit>
    ) as Function2<g, Int, Unit>

    internal val `lambda$_1348765191`: Function2<g, Int, Unit> = b.b(
        -1348765191,
        false,
        { composer: g, changed: Int ->
            i.d(composer, "C241@11600L35,241@11576L60:CallsScreen.kt#uhkhtw")
            if (composer.F((changed and 3) != 2, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -1348765191,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$CallsScreenKt.lambda\$-1348765191.<anonymous> (CallsScreen.kt:241)"
                    )
                }
                // This call has the same shape as the pdf call above, using
                // FaxIcons.INSTANCE.getPhone(), R.string.phone_call and the same trailing 6, 12.
                // Only the icon, the resource and the key differ.
                FaxComponentsKt.FaxIcon_ww6aTOc(
                    FaxIcons.INSTANCE.getPhone(),
                    androidx.compose.ui.res.b.c(R.string.phone_call, composer, 0),
                    null,
                    0L,
                    composer,
                    6,
                    12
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
     * Besides 906626499, this is the only positive key in this object, so its field name has no
     * underscore.
     */
    internal val `lambda$145047027`: Function2<g, Int, Unit> = b.b(
        145047027,
        false,
        { composer: g, changed: Int ->
            i.d(composer, "C273@12713L35,273@12708L41:CallsScreen.kt#uhkhtw")
            if (composer.F((changed and 3) != 2, changed and 1)) {
                if (i.c()) {
                    i.h(
                        145047027,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$CallsScreenKt.lambda\$145047027.<anonymous> (CallsScreen.kt:273)"
                    )
                }
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.rec_search, composer, 0),
                    null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                    composer, 0, 0, 262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                // On the false branch only composer.C() runs, which skips the resource lookup and
                // e1.b.
                composer.C()
            }
        } as Function2<g, Int, Unit>
    ) as Function2<g, Int, Unit>
}
