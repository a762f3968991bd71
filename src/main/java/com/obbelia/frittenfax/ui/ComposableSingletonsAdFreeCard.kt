/*
 * Keeps four fixed lambdas for the ad-free card. Each is created once at object initialisation
 * through b.b with its own key and cast to Function3 with a q0 parameter that is never read. Each
 * body runs i.d, the composer.F test with mask 17, i.h and i.g under i.c(), and one e1.b call
 * taking a string resource, with composer.C() on the other branch. Two of the four e1.b calls fill
 * extra slots, and the other two use only default values.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.q0
import androidx.compose.material3.e1
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b
import androidx.compose.ui.graphics.k
import com.obbelia.frittenfax.R

// Cached composable lambdas used by the ad-free card.
object `ComposableSingletons$AdFreeCardKt` {
    /**
     * Key -1047031043 appears as _1047031043 in the field name and again, with its minus sign, as
     * the first argument to b.b and to i.h.
     */
    internal val `lambda$_1047031043`: Function3<q0, g, Int, Unit> = b.b(
        -1047031043,
        false,
        { it: q0, composer: g, changed: Int ->
            i.d(composer, "C81@4195L39,81@4190L96:AdFreeCard.kt#uhkhtw")
            // Runs only when the group has to be recomposed, otherwise skips it
            if (composer.F((changed and 17) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -1047031043,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$AdFreeCardKt.lambda\$-1047031043.<anonymous> (AdFreeCard.kt:81)"
                    )
                }
                // Unlike the plain calls, this one passes k.b.d() in the third slot and
                // androidx.compose.ui.text.font.g.j.a() in the seventh. Its trailing integers are
                // 1573248, 0, 262074 rather than 0, 0, 262142.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.adfree_restore, composer, 0),
                    null, k.b.d(), null, 0L, null, androidx.compose.ui.text.font.g.j.a(), null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null,
                    composer, 1573248, 0, 262074
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        } as Function3<q0, g, Int, Unit>
    ) as Function3<q0, g, Int, Unit>

    internal val `lambda$2111604314`: Function3<q0, g, Int, Unit> = b.b(
        2111604314,
        false,
        { it: q0, composer: g, changed: Int ->
            i.d(composer, "C100@5534L45,100@5529L51:AdFreeCard.kt#uhkhtw")
            if (composer.F((changed and 17) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        2111604314,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$AdFreeCardKt.lambda\$2111604314.<anonymous> (AdFreeCard.kt:100)"
                    )
                }
                // This body uses the same resource, R.string.adfree_promo_dismiss, and the same
                // arguments as the body of lambda$_1987797740. The two fields differ only in key
                // and in the i.h string, so editing one leaves the other unchanged.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.adfree_promo_dismiss, composer, 0),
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

    internal val `lambda$554163009`: Function3<q0, g, Int, Unit> = b.b(
        554163009,
        false,
        { it: q0, composer: g, changed: Int ->
            i.d(composer, "C113@6281L37,113@6276L73:AdFreeCard.kt#uhkhtw")
            if (composer.F((changed and 17) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        554163009,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$AdFreeCardKt.lambda\$554163009.<anonymous> (AdFreeCard.kt:113)"
                    )
                }
                // Only the seventh slot is set, to androidx.compose.ui.text.font.g.j.a(). The
                // third slot stays at 0L, unlike the restore call above, and the trailing integers
                // are 1572864, 0, 262078.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.edition_more, composer, 0),
                    null, 0L, null, 0L, null, androidx.compose.ui.text.font.g.j.a(), null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null,
                    composer, 1572864, 0, 262078
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                // If composer.F returns false, only composer.C() runs and no string resource is
                // looked up.
                composer.C()
            }
        } as Function3<q0, g, Int, Unit>
    ) as Function3<q0, g, Int, Unit>

    internal val `lambda$_1987797740`: Function3<q0, g, Int, Unit> = b.b(
        -1987797740,
        false,
        { it: q0, composer: g, changed: Int ->
            i.d(composer, "C114@6407L45,114@6402L51:AdFreeCard.kt#uhkhtw")
            if (composer.F((changed and 17) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -1987797740,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$AdFreeCardKt.lambda\$-1987797740.<anonymous> (AdFreeCard.kt:114)"
                    )
                }
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.adfree_promo_dismiss, composer, 0),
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
