/*
 * Keeps ten lambdas, each built once on first use of the object and shared afterwards, and each
 * passing one string resource to e1.b with every other argument fixed. Seven take a q0 value they
 * ignore plus the composer and change bits, and three take only the composer and change bits.
 * Several carry the same resource under different keys: contacts_sync three times, cancel and
 * pc_settings_take twice each. Every body runs i.d, tests the change bits through composer.F, and
 * then either calls e1.b between i.c()-guarded i.h and i.g calls or calls composer.C.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.q0
import androidx.compose.material3.e1
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b

import com.obbelia.frittenfax.R

internal object `ComposableSingletons$CompanionSettingsKt` {
    /**
     * The cast after the lambda checks only that b.b returned a Function3, since the type
     * arguments are erased; the q0 argument goes unused.
     */
    val `lambda$_743464295`: Function3<q0, g, Int, Unit> = b.b(-743464295, false) { _: q0, composer: g, changed: Int ->
        i.d(composer, "C75@3563L38,75@3558L44:CompanionSettings.kt#uhkhtw")
        // Mask 17 is binary 10001 and the test value 16 is 10000, so F gets false only when bit 4
        // is set and bit 0 is clear: changed = 16 or 20 gives false, changed = 17 or 0 gives true.
        if (composer.F((changed and 17) != 16, changed and 1)) {
            // The same i.c() test guards this i.h call and the i.g call after e1.b, and the first
            // argument repeats the key given to b.b.
            if (i.c()) {
                i.h(-743464295, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$CompanionSettingsKt.lambda\$-743464295.<anonymous> (CompanionSettings.kt:75)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.contacts_sync, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
    } as Function3<q0, g, Int, Unit>

    /**
     * Passes pc_settings_take, the same resource as the two-parameter lambda at the end of the
     * object, under its own key.
     */
    val `lambda$_1184562251`: Function3<q0, g, Int, Unit> = b.b(-1184562251, false) { _: q0, composer: g, changed: Int ->
        i.d(composer, "C83@4139L41,83@4134L47:CompanionSettings.kt#uhkhtw")
        if (composer.F((changed and 17) != 16, changed and 1)) {
            if (i.c()) {
                i.h(-1184562251, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$CompanionSettingsKt.lambda\$-1184562251.<anonymous> (CompanionSettings.kt:83)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.pc_settings_take, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
    } as Function3<q0, g, Int, Unit>

    /**
     * Has no q0 parameter, so its change test uses mask 3 rather than 17.
     */
    val `lambda$1930149668`: Function2<g, Int, Unit> = b.b(1930149668, false) { composer: g, changed: Int ->
        i.d(composer, "C89@4314L38,89@4309L44:CompanionSettings.kt#uhkhtw")
        // F gets true unless the low two bits of changed equal 10: changed = 2 gives false, while
        // changed = 3 gives 3 and 3 = 3, so true.
        if (composer.F((changed and 3) != 2, changed and 1)) {
            if (i.c()) {
                i.h(1930149668, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$CompanionSettingsKt.lambda\$1930149668.<anonymous> (CompanionSettings.kt:89)")
            }
            // The first argument is the value c returns for R.string.contacts_sync with this
            // composer; the remaining arguments are identical in every e1.b call in this object.
            e1.b(androidx.compose.ui.res.b.c(R.string.contacts_sync, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
    } as Function2<g, Int, Unit>

    /**
     * Carries contacts_sync_confirm, the only lambda here with that resource.
     */
    val `lambda$1416995019`: Function3<q0, g, Int, Unit> = b.b(1416995019, false) { _: q0, composer: g, changed: Int ->
        i.d(composer, "C91@4563L46,91@4558L52:CompanionSettings.kt#uhkhtw")
        if (composer.F((changed and 17) != 16, changed and 1)) {
            if (i.c()) {
                i.h(1416995019, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$CompanionSettingsKt.lambda\$1416995019.<anonymous> (CompanionSettings.kt:91)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.contacts_sync_confirm, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
    } as Function3<q0, g, Int, Unit>

    /**
     * One of two lambdas with R.string.cancel; it and the one keyed -1297747772 differ only in key
     * and in the strings given to i.d and i.h.
     */
    val `lambda$_548991735`: Function3<q0, g, Int, Unit> = b.b(-548991735, false) { _: q0, composer: g, changed: Int ->
        i.d(composer, "C92@4694L31,92@4689L37:CompanionSettings.kt#uhkhtw")
        if (composer.F((changed and 17) != 16, changed and 1)) {
            if (i.c()) {
                i.h(-548991735, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$CompanionSettingsKt.lambda\$-548991735.<anonymous> (CompanionSettings.kt:92)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.cancel, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            // Reached only when F returns false, and composer.C is its sole call, so e1.b and the
            // i.h and i.g pair are skipped.
            composer.C()
        }
    } as Function3<q0, g, Int, Unit>

    /**
     * A third contacts_sync lambda, taking only the composer and change bits like the one keyed
     * 1930149668.
     */
    val `lambda$1170847059`: Function2<g, Int, Unit> = b.b(1170847059, false) { composer: g, changed: Int ->
        i.d(composer, "C98@4874L38,98@4869L44:CompanionSettings.kt#uhkhtw")
        if (composer.F((changed and 3) != 2, changed and 1)) {
            if (i.c()) {
                i.h(1170847059, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$CompanionSettingsKt.lambda\$1170847059.<anonymous> (CompanionSettings.kt:98)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.contacts_sync, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
    } as Function2<g, Int, Unit>

    /**
     * Passes the ok string to e1.b; the body reads only its parameters and static members, so the
     * lambda captures no state.
     */
    val `lambda$_1232311430`: Function3<q0, g, Int, Unit> = b.b(-1232311430, false) { _: q0, composer: g, changed: Int ->
        i.d(composer, "C100@5049L27,100@5044L33:CompanionSettings.kt#uhkhtw")
        if (composer.F((changed and 17) != 16, changed and 1)) {
            if (i.c()) {
                i.h(-1232311430, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$CompanionSettingsKt.lambda\$-1232311430.<anonymous> (CompanionSettings.kt:100)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.ok, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
    } as Function3<q0, g, Int, Unit>

    /**
     * Carries pc_settings_apply, the only lambda with that resource.
     */
    val `lambda$752661126`: Function3<q0, g, Int, Unit> = b.b(752661126, false) { _: q0, composer: g, changed: Int ->
        i.d(composer, "C178@10021L42,178@10016L48:CompanionSettings.kt#uhkhtw")
        if (composer.F((changed and 17) != 16, changed and 1)) {
            if (i.c()) {
                i.h(752661126, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$CompanionSettingsKt.lambda\$752661126.<anonymous> (CompanionSettings.kt:178)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.pc_settings_apply, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
    } as Function3<q0, g, Int, Unit>

    /**
     * Second cancel lambda; b.b gets false as its second argument here, as in every other field.
     */
    val `lambda$_1297747772`: Function3<q0, g, Int, Unit> = b.b(-1297747772, false) { _: q0, composer: g, changed: Int ->
        i.d(composer, "C180@10141L31,180@10136L37:CompanionSettings.kt#uhkhtw")
        if (composer.F((changed and 17) != 16, changed and 1)) {
            if (i.c()) {
                i.h(-1297747772, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$CompanionSettingsKt.lambda\$-1297747772.<anonymous> (CompanionSettings.kt:180)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.cancel, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
    } as Function3<q0, g, Int, Unit>

    /**
     * Last two-parameter lambda, passing pc_settings_take; i.c() is checked twice, before e1.b for
     * i.h and after it for i.g.
     */
    val `lambda$_317280289`: Function2<g, Int, Unit> = b.b(-317280289, false) { composer: g, changed: Int ->
        i.d(composer, "C119@6056L41,119@6051L47:CompanionSettings.kt#uhkhtw")
        if (composer.F((changed and 3) != 2, changed and 1)) {
            if (i.c()) {
                i.h(-317280289, changed, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$CompanionSettingsKt.lambda\$-317280289.<anonymous> (CompanionSettings.kt:119)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.pc_settings_take, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
    } as Function2<g, Int, Unit>
}
