/*
 * Builds a set of shared lambdas once, each by passing an integer key, false and a body to b.b.
 * The same key appears in the field name and in the body's i.h call. Every body has the same
 * shape. It calls i.d with a label fixed per field, then tests the change bits through it.F. If
 * that test fails, it calls it.C and does nothing else. Otherwise it runs its content, wrapped in
 * i.h and i.g whenever i.c() is true. The content is e1.b with a string resource, FaxIcon with a
 * FaxIcons entry, or a FaxIcon, u0.a and e1.b sequence.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.q0
import androidx.compose.foundation.layout.t0
import androidx.compose.foundation.layout.u0
import androidx.compose.material3.e1
import androidx.compose.material3.y
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b
import androidx.compose.ui.h
import androidx.compose.ui.res.b.c
import androidx.compose.ui.unit.f

import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ui.theme.FaxIcons

/** Composable lambdas of SendScreen that capture nothing and are kept as shared instances. */
internal object `ComposableSingletons$SendScreenKt` {
    /**
     * Created once, when the object is first accessed, so every caller shares this instance. The
     * key -1572889872 is given to b.b and again to i.h, and the field name repeats it; keep all
     * three equal when editing. The body shows R.string.scan_leave_save.
     */
    internal val `lambda$-1572889872`: Function3<q0, g, Int, Unit> =
        b.b(
            -1572889872,
            false,
        ) { ThisRow: q0, it: g, changed: Int ->
            i.d(it, "C135@6553L40,135@6548L46:SendScreen.kt#uhkhtw")
            // The first argument to it.F is false only when bits 0x01 and 0x10 of changed are
            // exactly 0x10. For example, changed = 16 gives 16 & 0x11 = 16, so false. Changed = 17
            // gives 17, so true. Changed = 0 gives 0, so true. The second argument is the lowest
            // bit of changed, 0 or 1.
            if (!it.F((changed and 0x11) != 16, changed and 1)) {
                // This is the skip path: it.C replaces the body, and the early return keeps e1.b
                // and the i.h/i.g pair from running on this call.
                it.C()
                return@b
            }
            // i.h runs only when i.c() is true. The matching i.g at the end is guarded by the same
            // call, so the two bracket the content. The label names this field.
            if (i.c()) i.h(
                -1572889872,
                changed,
                -1,
                "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-1572889872.<anonymous> (SendScreen.kt:135)",
            )
            // The text comes from c(R.string.scan_leave_save, it, 0), resolved with the current g
            // instance. All other leading arguments are null, 0L, 0 or false. The g instance comes
            // next, followed by 0, 0 and the mask 0x3fffe, which most e1.b calls in this object
            // share.
            e1.b(c(R.string.scan_leave_save, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
            // Closes the bracket opened by i.h under the same i.c() check. Removing one of the
            // pair without the other leaves them unbalanced.
            if (i.c()) i.g()
        }

    /**
     * Same shape as the field above, with key -361068406. It shows R.string.cancel.
     */
    internal val `lambda$-361068406`: Function3<q0, g, Int, Unit> =
        b.b(
            -361068406,
            false,
        ) { ThisRow: q0, it: g, changed: Int ->
            i.d(it, "C140@6750L31,140@6745L37:SendScreen.kt#uhkhtw")
            // Same bit test as the first field. Changed = 16 skips the body, while 0, 1 or 17 run
            // it.
            if (!it.F((changed and 0x11) != 16, changed and 1)) {
                it.C()
                return@b
            }
            if (i.c()) i.h(
                -361068406,
                changed,
                -1,
                "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-361068406.<anonymous> (SendScreen.kt:140)",
            )
            // Only the resource id differs from the scan_leave_save body. The mask and the
            // trailing arguments are identical.
            e1.b(c(R.string.cancel, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
            if (i.c()) i.g()
        }

    /**
     * Key 2145662899. It shows R.string.scan_leave_skip with the same q0, g, Int parameters as the
     * two fields above.
     */
    internal val `lambda$2145662899`: Function3<q0, g, Int, Unit> =
        b.b(
            2145662899,
            false,
        ) { ThisRow: q0, it: g, changed: Int ->
            i.d(it, "C142@6912L40,142@6907L46:SendScreen.kt#uhkhtw")
            if (!it.F((changed and 0x11) != 16, changed and 1)) {
                it.C()
                return@b
            }
            if (i.c()) i.h(
                2145662899,
                changed,
                -1,
                "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$2145662899.<anonymous> (SendScreen.kt:142)",
            )
            e1.b(c(R.string.scan_leave_skip, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
            if (i.c()) i.g()
        }

    /**
     * Takes only g and the change bits, with no q0 argument. Its guard therefore masks with 0x3
     * instead of 0x11, and it shows R.string.scan_leave_title.
     */
    internal val `lambda$1942456073`: Function2<g, Int, Unit> =
        b.b(
            1942456073,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C131@6274L41,131@6269L47:SendScreen.kt#uhkhtw")
            // The test is inverted compared with the q0 fields: the body runs inside the if, and
            // it.C runs in the else branch. With the mask 0x3, changed = 2 gives false and skips.
            // Changed = 0, 1 or 3 gives true and runs the body. The lowest bit of changed is
            // passed second.
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    1942456073,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$1942456073.<anonymous> (SendScreen.kt:131)",
                )
                // Resolves R.string.scan_leave_title through c and hands it to e1.b with the same
                // defaults and mask as the other text bodies.
                e1.b(c(R.string.scan_leave_title, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
                if (i.c()) i.g()
            } else {
                // Reached only when it.F returns false. No content call is made, so nothing from
                // this lambda is added on this pass.
                it.C()
            }
        }

    /**
     * Key -2116341400. It shows R.string.scan_leave_text, using the two-argument form and the 0x3
     * guard.
     */
    internal val `lambda$-2116341400`: Function2<g, Int, Unit> =
        b.b(
            -2116341400,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C132@6346L40,132@6341L46:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    -2116341400,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-2116341400.<anonymous> (SendScreen.kt:132)",
                )
                e1.b(c(R.string.scan_leave_text, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Runs three calls in a fixed order after the guard: FaxIcon with FaxIcons.attach, then u0.a,
     * then e1.b with R.string.tpl_button. Its i.d label lists several positions, one per call.
     */
    internal val `lambda$-1726692006`: Function3<q0, g, Int, Unit> =
        b.b(
            -1726692006,
            false,
        ) { ThisRow: q0, it: g, changed: Int ->
            i.d(it, "C215@11133L52,215@11187L28,215@11222L35,215@11217L41:SendScreen.kt#uhkhtw")
            if (!it.F((changed and 0x11) != 16, changed and 1)) {
                it.C()
                return@b
            }
            if (i.c()) i.h(
                -1726692006,
                changed,
                -1,
                "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-1726692006.<anonymous> (SendScreen.kt:215)",
            )
            // The third argument is built from f.c(18.0f) passed through t0.o with h.a_4. Where
            // this argument is given in this object, the trailing integers are 438 and 8. The two
            // bodies that pass null instead use 54 and 12.
            FaxIcon(FaxIcons.attach, null, t0.o(h.a_4, f.c(18.0f)), 0L, it, 438, 8)
            // Runs between FaxIcon and e1.b, with t0.s(h.a_4, f.c(8.0f)) and 6. Moving it changes
            // the order in which the three calls run against the g instance.
            u0.a(t0.s(h.a_4, f.c(8.0f)), it, 6)
            // Same resource as the body of lambda$-1933219802. The two fields are separate
            // instances with different keys and are not interchangeable by key.
            e1.b(c(R.string.tpl_button, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
            if (i.c()) i.g()
        }

    /**
     * Key 879676956. It shows R.string.draft_save_downloads. lambda$-59513066 uses the same
     * resource but passes an extra argument to e1.b.
     */
    internal val `lambda$879676956`: Function2<g, Int, Unit> =
        b.b(
            879676956,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C229@12088L45,229@12083L51:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    879676956,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$879676956.<anonymous> (SendScreen.kt:229)",
                )
                // This text body has the standard shape; compare it with lambda$-59513066 when
                // changing either.
                e1.b(c(R.string.draft_save_downloads, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key -1758795181. It shows R.string.save_as through the two-argument form.
     */
    internal val `lambda$-1758795181`: Function2<g, Int, Unit> =
        b.b(
            -1758795181,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C230@12251L32,230@12246L38:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    -1758795181,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-1758795181.<anonymous> (SendScreen.kt:230)",
                )
                e1.b(c(R.string.save_as, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key -822079596. It shows R.string.share.
     */
    internal val `lambda$-822079596`: Function2<g, Int, Unit> =
        b.b(
            -822079596,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C231@12391L30,231@12386L36:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    -822079596,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-822079596.<anonymous> (SendScreen.kt:231)",
                )
                e1.b(c(R.string.share, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key 114635989. It shows R.string.tpl_save.
     */
    internal val `lambda$114635989`: Function2<g, Int, Unit> =
        b.b(
            114635989,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C232@12531L33,232@12526L39:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    114635989,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$114635989.<anonymous> (SendScreen.kt:232)",
                )
                e1.b(c(R.string.tpl_save, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key 1002209646. It shows R.string.send_scan. It and the five fields after it alternate
     * between a text body and a FaxIcon body.
     */
    internal val `lambda$1002209646`: Function2<g, Int, Unit> =
        b.b(
            1002209646,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C242@13219L34,242@13214L40:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    1002209646,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$1002209646.<anonymous> (SendScreen.kt:242)",
                )
                e1.b(c(R.string.send_scan, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key 1172649969. Its only content call is FaxIcon with FaxIcons.scan, sized through
     * f.c(18.0f).
     */
    internal val `lambda$1172649969`: Function2<g, Int, Unit> =
        b.b(
            1172649969,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C243@13302L50:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    1172649969,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$1172649969.<anonymous> (SendScreen.kt:243)",
                )
                // Passes 18.0f, the same size used by most FaxIcon calls here. Only the
                // FaxIcons.close and FaxIcons.edit bodies use 20.0f.
                FaxIcon(FaxIcons.scan, null, t0.o(h.a_4, f.c(18.0f)), 0L, it, 438, 8)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key -1345757531. It shows R.string.send_pick.
     */
    internal val `lambda$-1345757531`: Function2<g, Int, Unit> =
        b.b(
            -1345757531,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C244@13426L34,244@13421L40:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    -1345757531,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-1345757531.<anonymous> (SendScreen.kt:244)",
                )
                e1.b(c(R.string.send_pick, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key -761364376. It calls FaxIcon with FaxIcons.file at 18.0f.
     */
    internal val `lambda$-761364376`: Function2<g, Int, Unit> =
        b.b(
            -761364376,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C245@13509L50:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    -761364376,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-761364376.<anonymous> (SendScreen.kt:245)",
                )
                FaxIcon(FaxIcons.file, null, t0.o(h.a_4, f.c(18.0f)), 0L, it, 438, 8)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key -1933219802. It shows R.string.tpl_button, the same resource as the text inside
     * lambda$-1726692006.
     */
    internal val `lambda$-1933219802`: Function2<g, Int, Unit> =
        b.b(
            -1933219802,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C246@13637L35,246@13632L41:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    -1933219802,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-1933219802.<anonymous> (SendScreen.kt:246)",
                )
                e1.b(c(R.string.tpl_button, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key -1348826647. It calls FaxIcon with FaxIcons.attach at 18.0f, the same arguments as the
     * FaxIcon call in lambda$-1726692006.
     */
    internal val `lambda$-1348826647`: Function2<g, Int, Unit> =
        b.b(
            -1348826647,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C247@13721L52:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    -1348826647,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-1348826647.<anonymous> (SendScreen.kt:247)",
                )
                FaxIcon(FaxIcons.attach, null, t0.o(h.a_4, f.c(18.0f)), 0L, it, 438, 8)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key -2129793773. It shows R.string.send_recipient.
     */
    internal val `lambda$-2129793773`: Function2<g, Int, Unit> =
        b.b(
            -2129793773,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C275@15411L39,275@15406L45:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    -2129793773,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-2129793773.<anonymous> (SendScreen.kt:275)",
                )
                e1.b(c(R.string.send_recipient, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key -620693295. It calls FaxIcon with FaxIcons.phone and no size argument.
     */
    internal val `lambda$-620693295`: Function2<g, Int, Unit> =
        b.b(
            -620693295,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C276@15491L29:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    -620693295,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-620693295.<anonymous> (SendScreen.kt:276)",
                )
                // Passes null as the third argument, where most FaxIcon calls pass the t0.o value.
                // The trailing integers change with it, from 438 and 8 to 54 and 12. Keep them
                // matched if an argument is added.
                FaxIcon(FaxIcons.phone, null, null, 0L, it, 54, 12)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key -723967893. It follows the three-call order of lambda$-1726692006, using FaxIcons.people
     * and R.string.send_contact.
     */
    internal val `lambda$-723967893`: Function3<q0, g, Int, Unit> =
        b.b(
            -723967893,
            false,
        ) { ThisRow: q0, it: g, changed: Int ->
            i.d(it, "C289@16171L52,289@16225L28,289@16260L37,289@16255L43:SendScreen.kt#uhkhtw")
            if (!it.F((changed and 0x11) != 16, changed and 1)) {
                it.C()
                return@b
            }
            if (i.c()) i.h(
                -723967893,
                changed,
                -1,
                "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-723967893.<anonymous> (SendScreen.kt:289)",
            )
            // This FaxIcon call is sized at 18.0f like the others in three-call bodies, and it
            // runs before u0.a.
            FaxIcon(FaxIcons.people, null, t0.o(h.a_4, f.c(18.0f)), 0L, it, 438, 8)
            u0.a(t0.s(h.a_4, f.c(8.0f)), it, 6)
            // Comes last, after u0.a, matching the order in lambda$-1726692006.
            e1.b(c(R.string.send_contact, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
            if (i.c()) i.g()
        }

    /**
     * Key -461487569. It shows R.string.send_subject.
     */
    internal val `lambda$-461487569`: Function2<g, Int, Unit> =
        b.b(
            -461487569,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C311@17475L37,311@17470L43:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    -461487569,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-461487569.<anonymous> (SendScreen.kt:311)",
                )
                e1.b(c(R.string.send_subject, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key -1901311642. It shows R.string.send_message.
     */
    internal val `lambda$-1901311642`: Function2<g, Int, Unit> =
        b.b(
            -1901311642,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C318@17830L37,318@17825L43:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    -1901311642,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-1901311642.<anonymous> (SendScreen.kt:318)",
                )
                e1.b(c(R.string.send_message, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key -1263420908. It shows R.string.send_when_now. The next three fields alternate with it
     * between text and FaxIcon.
     */
    internal val `lambda$-1263420908`: Function2<g, Int, Unit> =
        b.b(
            -1263420908,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C362@20579L38,362@20574L44:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    -1263420908,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-1263420908.<anonymous> (SendScreen.kt:362)",
                )
                e1.b(c(R.string.send_when_now, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key -523679119. It calls FaxIcon with FaxIcons.send at 18.0f.
     */
    internal val `lambda$-523679119`: Function2<g, Int, Unit> =
        b.b(
            -523679119,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C363@20662L50:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    -523679119,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-523679119.<anonymous> (SendScreen.kt:363)",
                )
                FaxIcon(FaxIcons.send, null, t0.o(h.a_4, f.c(18.0f)), 0L, it, 438, 8)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key -1797645237. It shows R.string.send_when_later.
     */
    internal val `lambda$-1797645237`: Function2<g, Int, Unit> =
        b.b(
            -1797645237,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C372@21152L40,372@21147L46:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    -1797645237,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-1797645237.<anonymous> (SendScreen.kt:372)",
                )
                e1.b(c(R.string.send_when_later, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fffe)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key 424610152. It calls FaxIcon with FaxIcons.clock at 18.0f.
     */
    internal val `lambda$424610152`: Function2<g, Int, Unit> =
        b.b(
            424610152,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C373@21237L51:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    424610152,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$424610152.<anonymous> (SendScreen.kt:373)",
                )
                FaxIcon(FaxIcons.clock, null, t0.o(h.a_4, f.c(18.0f)), 0L, it, 438, 8)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key 1280595201. It calls FaxIcon with FaxIcons.close at 20.0f.
     */
    internal val `lambda$1280595201`: Function2<g, Int, Unit> =
        b.b(
            1280595201,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C418@24036L51:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    1280595201,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$1280595201.<anonymous> (SendScreen.kt:418)",
                )
                // Uses 20.0f, but keeps 438 and 8 as trailing integers. The size value alone does
                // not change them.
                FaxIcon(FaxIcons.close, null, t0.o(h.a_4, f.c(20.0f)), 0L, it, 438, 8)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key -2097227726. This q0 form has the 0x11 guard and a single content call, FaxIcon with
     * FaxIcons.mail.
     */
    internal val `lambda$-2097227726`: Function3<q0, g, Int, Unit> =
        b.b(
            -2097227726,
            false,
        ) { ThisRow: q0, it: g, changed: Int ->
            i.d(it, "C434@25037L28:SendScreen.kt#uhkhtw")
            if (!it.F((changed and 0x11) != 16, changed and 1)) {
                it.C()
                return@b
            }
            if (i.c()) i.h(
                -2097227726,
                changed,
                -1,
                "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-2097227726.<anonymous> (SendScreen.kt:434)",
            )
            // Like the FaxIcons.phone body, this passes null as the third argument with 54 and 12.
            FaxIcon(FaxIcons.mail, null, null, 0L, it, 54, 12)
            if (i.c()) i.g()
        }

    /**
     * Key 1252519281. It calls FaxIcon with FaxIcons.edit at 20.0f.
     */
    internal val `lambda$1252519281`: Function2<g, Int, Unit> =
        b.b(
            1252519281,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C534@30327L11,534@30262L85:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    1252519281,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$1252519281.<anonymous> (SendScreen.kt:534)",
                )
                // This is the only FaxIcon call here with a non-zero fourth argument. The value is
                // read from y.a.a(it, y.b).l(), so it depends on the current g instance. The last
                // integer is 0 instead of 8.
                FaxIcon(FaxIcons.edit, null, t0.o(h.a_4, f.c(20.0f)), y.a.a(it, y.b).l(), it, 438, 0)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key -484020437. It passes a literal string to e1.b instead of a resource.
     */
    internal val `lambda$-484020437`: Function2<g, Int, Unit> =
        b.b(
            -484020437,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C540@30723L10,540@30691L54:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    -484020437,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-484020437.<anonymous> (SendScreen.kt:540)",
                )
                // Differs from the resource bodies in three places. It passes the string directly,
                // gives y.a.d(it, y.b).i() as the argument just before the g instance, and passes
                // 6 and the mask 0x1fffe where the others pass 0 and 0x3fffe.
                e1.b("⋮", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, y.a.d(it, y.b).i(), it, 6, 0, 0x1fffe)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key 1441592538. Its content matches lambda$1280595201 (FaxIcons.close at 20.0f), but it is a
     * separate instance under its own key.
     */
    internal val `lambda$1441592538`: Function2<g, Int, Unit> =
        b.b(
            1441592538,
            false,
        ) { it: g, changed: Int ->
            i.d(it, "C546@31119L51:SendScreen.kt#uhkhtw")
            if (it.F((changed and 0x3) != 0x2, changed and 1)) {
                if (i.c()) i.h(
                    1441592538,
                    changed,
                    -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$1441592538.<anonymous> (SendScreen.kt:546)",
                )
                FaxIcon(FaxIcons.close, null, t0.o(h.a_4, f.c(20.0f)), 0L, it, 438, 8)
                if (i.c()) i.g()
            } else {
                it.C()
            }
        }

    /**
     * Key -59513066. It uses the q0 form and shows R.string.draft_save_downloads, like
     * lambda$879676956.
     */
    internal val `lambda$-59513066`: Function3<q0, g, Int, Unit> =
        b.b(
            -59513066,
            false,
        ) { ThisRow: q0, it: g, changed: Int ->
            i.d(it, "C562@32209L45,562@32204L81:SendScreen.kt#uhkhtw")
            if (!it.F((changed and 0x11) != 16, changed and 1)) {
                it.C()
                return@b
            }
            if (i.c()) i.h(
                -59513066,
                changed,
                -1,
                "com.obbelia.frittenfax.ui.ComposableSingletons\$SendScreenKt.lambda\$-59513066.<anonymous> (SendScreen.kt:562)",
            )
            // Adds a non-null eleventh argument, built by androidx.compose.ui.text.style.c.a from
            // c.b.a(). The last mask becomes 0x3fbfe instead of 0x3fffe. Change the argument and
            // the mask together.
            e1.b(c(R.string.draft_save_downloads, it, 0), null, 0L, null, 0L, null, null, null, 0L, null, androidx.compose.ui.text.style.c.a(androidx.compose.ui.text.style.c.b.a()), 0L, 0, false, 0, 0, null, null, it, 0, 0, 0x3fbfe)
            if (i.c()) i.g()
        }
}
