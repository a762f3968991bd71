/*
 * Holds ten fixed composable slot lambdas for the cover-profile screens. Each is built once, when
 * the object is first initialised, and kept in a val, so every read returns the same instance.
 * Five slots take an ignored q0 argument plus composer and changed; the other five take only
 * composer and changed. Every body follows the same order: record its location string, test the
 * flags through composer.F, bracket the work in i.h/i.g when i.c() is true, and call e1.b with a
 * text. If the test fails, it calls composer.C() instead. Nine texts come from R.string ids and
 * one is a literal symbol.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.q0
import androidx.compose.material3.e1
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b

import com.obbelia.frittenfax.R

/** UI-Labels/Slots der Cover-Profil-Seiten. */
object `ComposableSingletons$CoverProfilesUiKt` {
    // Jeder Slot überspringt sich selbst, solange sich seine Eingaben nicht geändert haben.
    internal val `lambda$_1339555007` = b.b(-1339555007, false, { _: q0, composer: g, changed: Int ->
        i.d(composer, "C29@1561L32,29@1556L38:CoverProfilesUi.kt#uhkhtw")
        // The body runs only when composer.F returns true. Its first argument is false exactly
        // when bits 0x11 of changed equal 16: changed = 0x10 gives 16 and false, while changed =
        // 0x11 gives 17 and true. changed and 1 is passed separately as the lowest bit.
        if (composer.F((changed and 0x11) != 16, changed and 1)) {
            // i.c() is tested again before i.g below, so this i.h call and that i.g call are
            // paired only when both tests return true.
            if (i.c()) {
                // The first argument repeats the key given to b.b and the number in the field
                // name, where a leading underscore in the name stands for the minus sign; keep all
                // three in step when renaming or changing a slot.
                i.h(-1339555007, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$CoverProfilesUiKt.lambda\$-1339555007.<anonymous> (CoverProfilesUi.kt:29)")
            }
            // The text argument is computed on each run of the body from R.string.pe_edit and the
            // composer, rather than captured once when the field is created.
            e1.b(androidx.compose.ui.res.b.c(R.string.pe_edit, composer, 0), null, 0L, null, 0L, null, null, null, 0L,
                null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            // Reached when composer.F returns false; the e1.b call and the i.h/i.g pair are then
            // left out entirely.
            composer.C()
        }
        Unit
    }) as (q0, g, Int) -> Unit
    internal val `lambda$1363404152` = b.b(1363404152, false, { _: q0, composer: g, changed: Int ->
        i.d(composer, "C30@1714L10:CoverProfilesUi.kt#uhkhtw")
        if (composer.F((changed and 0x11) != 16, changed and 1)) {
            if (i.c()) {
                i.h(1363404152, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$CoverProfilesUiKt.lambda\$1363404152.<anonymous> (CoverProfilesUi.kt:30)")
            }
            // Unlike the other slots, this text is a fixed literal symbol rather than an R.string
            // lookup, so it is the same in every locale. The call also passes 6 where the
            // resource-backed slots pass 0.
            e1.b("🗑", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
        Unit
    }) as (q0, g, Int) -> Unit
    internal val `lambda$_1126332801` = b.b(-1126332801, false, { _: q0, composer: g, changed: Int ->
        i.d(composer, "C36@2071L31,36@2066L37:CoverProfilesUi.kt#uhkhtw")
        if (composer.F((changed and 0x11) != 16, changed and 1)) {
            if (i.c()) {
                i.h(-1126332801, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$CoverProfilesUiKt.lambda\$-1126332801.<anonymous> (CoverProfilesUi.kt:36)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.cp_new, composer, 0), null, 0L, null, 0L, null, null, null, 0L,
                null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
        Unit
    }) as (q0, g, Int) -> Unit
    internal val `lambda$_1356284372` = b.b(-1356284372, false, { _: q0, composer: g, changed: Int ->
        i.d(composer, "C61@3780L36,61@3775L42:CoverProfilesUi.kt#uhkhtw")
        if (composer.F((changed and 0x11) != 16, changed and 1)) {
            if (i.c()) {
                i.h(-1356284372, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$CoverProfilesUiKt.lambda\$-1356284372.<anonymous> (CoverProfilesUi.kt:61)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.tpl_save_ok, composer, 0), null, 0L, null, 0L, null, null, null,
                0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
        Unit
    }) as (q0, g, Int) -> Unit
    internal val `lambda$1180287997` = b.b(1180287997, false, { _: q0, composer: g, changed: Int ->
        i.d(composer, "C63@3913L31,63@3908L37:CoverProfilesUi.kt#uhkhtw")
        if (composer.F((changed and 0x11) != 16, changed and 1)) {
            if (i.c()) {
                i.h(1180287997, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$CoverProfilesUiKt.lambda\$1180287997.<anonymous> (CoverProfilesUi.kt:63)")
            }
            // Uses the general R.string.cancel id rather than a cover-profile id like the other
            // texts here.
            e1.b(androidx.compose.ui.res.b.c(R.string.cancel, composer, 0), null, 0L, null, 0L, null, null, null, 0L,
                null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
        Unit
    }) as (q0, g, Int) -> Unit
    /**
     * Slots from here take only composer and changed, with no ignored q0 parameter, and end in a
     * cast to (g, Int) -> Unit instead of the three-parameter type.
     */
    internal val `lambda$_1842075993` = b.b(-1842075993, false, { composer: g, changed: Int ->
        i.d(composer, "C49@2804L32,49@2799L38:CoverProfilesUi.kt#uhkhtw")
        // Here bits 3 of changed are compared with 2: changed = 2 makes the first argument false,
        // changed = 3 gives 3 and true, and changed = 0 gives 0 and true.
        if (composer.F((changed and 3) != 2, changed and 1)) {
            if (i.c()) {
                i.h(-1842075993, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$CoverProfilesUiKt.lambda\$-1842075993.<anonymous> (CoverProfilesUi.kt:49)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.cp_name, composer, 0), null, 0L, null, 0L, null, null, null, 0L,
                null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
        Unit
    }) as (g, Int) -> Unit
    internal val `lambda$_776478086` = b.b(-776478086, false, { composer: g, changed: Int ->
        i.d(composer, "C50@2889L37,50@2884L43:CoverProfilesUi.kt#uhkhtw")
        if (composer.F((changed and 3) != 2, changed and 1)) {
            if (i.c()) {
                i.h(-776478086, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$CoverProfilesUiKt.lambda\$-776478086.<anonymous> (CoverProfilesUi.kt:50)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.cp_name_hint, composer, 0), null, 0L, null, 0L, null, null, null,
                0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
        Unit
    }) as (g, Int) -> Unit
    internal val `lambda$166165008` = b.b(166165008, false, { composer: g, changed: Int ->
        i.d(composer, "C52@3122L47,52@3117L53:CoverProfilesUi.kt#uhkhtw")
        if (composer.F((changed and 3) != 2, changed and 1)) {
            if (i.c()) {
                i.h(166165008, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$CoverProfilesUiKt.lambda\$166165008.<anonymous> (CoverProfilesUi.kt:52)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.settings_cover_company, composer, 0), null, 0L, null, 0L, null,
                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
        Unit
    }) as (g, Int) -> Unit
    internal val `lambda$_801795921` = b.b(-801795921, false, { composer: g, changed: Int ->
        i.d(composer, "C54@3363L46,54@3358L52:CoverProfilesUi.kt#uhkhtw")
        if (composer.F((changed and 3) != 2, changed and 1)) {
            if (i.c()) {
                i.h(-801795921, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$CoverProfilesUiKt.lambda\$-801795921.<anonymous> (CoverProfilesUi.kt:54)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.settings_cover_footer, composer, 0), null, 0L, null, 0L, null,
                null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
        Unit
    }) as (g, Int) -> Unit
    /**
     * No two slots in this object share a key; a new slot needs a key not used here that also
     * matches its field name and its i.h call.
     */
    internal val `lambda$1287996458` = b.b(1287996458, false, { composer: g, changed: Int ->
        i.d(composer, "C82@4952L36,82@4947L42:CoverProfilesUi.kt#uhkhtw")
        if (composer.F((changed and 3) != 2, changed and 1)) {
            if (i.c()) {
                i.h(1287996458, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$CoverProfilesUiKt.lambda\$1287996458.<anonymous> (CoverProfilesUi.kt:82)")
            }
            e1.b(androidx.compose.ui.res.b.c(R.string.cp_standard, composer, 0), null, 0L, null, 0L, null, null, null,
                0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
            if (i.c()) {
                i.g()
            }
        } else {
            composer.C()
        }
        Unit
    }) as (g, Int) -> Unit

}
