/*
 * Holds three composable lambdas for the VPN section, each built once by b.b with a fixed key and
 * false, then cast to d. Each takes a q0 value that it never reads, plus $composer and $changed.
 * Each body passes a fixed string to i.d and runs its content only when $composer.F returns true.
 * It then shows one string resource through e1.b, between i.h and i.g calls that run only while
 * i.c() returns true. Otherwise it calls $composer.C(). The three differ only in key, marker
 * strings and resource: vpn_app_install, vpn_app_open and vpn_unreachable_open.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.q0
import androidx.compose.material3.e1
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b
import com.obbelia.frittenfax.R
import kotlin.jvm.functions.d
import kotlin.t

// Cached composable lambdas used by the VPN section.
internal object `ComposableSingletons$VpnSectionKt` {
    /**
     * Key -1924859746 appears again in the i.h call. The field name writes its minus sign as an
     * underscore.
     */
    internal val `lambda$_1924859746`: d<q0, g, Int, t> = b.b(
        -1924859746,
        false,
        { it: q0, `$composer`: g, `$changed`: Int ->
            val `$dirty` = `$changed`
            i.d(`$composer`, "C58@2922L40,58@2917L46:VpnSection.kt#uhkhtw")
            // With the 0x11 (17) mask, $dirty = 16 makes the first argument false, while 0, 1 or
            // 17 make it true. Bit 0 is passed as the second argument.
            if (`$composer`.F((`$dirty` and 0x11) != 16, `$dirty` and 1)) {
                if (i.c()) {
                    i.h(-1924859746, `$dirty`, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$VpnSectionKt.lambda\$-1924859746.<anonymous> (VpnSection.kt:58)")
                }
                // Shows the vpn_app_install resource. All other arguments are null, 0, 0L or
                // false, ending with 262142.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.vpn_app_install, `$composer`, 0),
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
                // Taken only when F returns false. No text is drawn, and i.h and i.g are not
                // called.
                `$composer`.C()
            }
        },
    ) as d<q0, g, Int, t>

    /**
     * Same shape as the lambda above, with key 479271189.
     */
    internal val `lambda$479271189`: d<q0, g, Int, t> = b.b(
        479271189,
        false,
        { it: q0, `$composer`: g, `$changed`: Int ->
            val `$dirty` = `$changed`
            i.d(`$composer`, "C56@2752L37,56@2747L43:VpnSection.kt#uhkhtw")
            if (`$composer`.F((`$dirty` and 0x11) != 16, `$dirty` and 1)) {
                if (i.c()) {
                    i.h(479271189, `$dirty`, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$VpnSectionKt.lambda\$479271189.<anonymous> (VpnSection.kt:56)")
                }
                // Shows the vpn_app_open resource.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.vpn_app_open, `$composer`, 0),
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
     * Same shape again. Its i.d and i.h strings name VpnSection.kt, and the key -754312703 is
     * repeated in the i.h call.
     */
    internal val `lambda$_754312703`: d<q0, g, Int, t> = b.b(
        -754312703,
        false,
        { it: q0, `$composer`: g, `$changed`: Int ->
            val `$dirty` = `$changed`
            i.d(`$composer`, "C83@4228L45,83@4223L51:VpnSection.kt#uhkhtw")
            if (`$composer`.F((`$dirty` and 0x11) != 16, `$dirty` and 1)) {
                if (i.c()) {
                    i.h(-754312703, `$dirty`, -1, "com.obbelia.frittenfax.ui.ComposableSingletons\$VpnSectionKt.lambda\$-754312703.<anonymous> (VpnSection.kt:83)")
                }
                // Shows the vpn_unreachable_open resource, with the same remaining arguments as
                // the other two calls.
                e1.b(
                    androidx.compose.ui.res.b.c(R.string.vpn_unreachable_open, `$composer`, 0),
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
                // Reached only when F returns false.
                `$composer`.C()
            }
        },
    ) as d<q0, g, Int, t>
}
