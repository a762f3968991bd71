/*
 * Supplies eighteen fixed Compose content lambdas. Each is built once when the enclosing object
 * initializes, and every reader of its field then shares it. Sixteen look up one string resource
 * through c and pass the text to e1.b. The other two build a click handler bound to
 * LicenseInput.clear and pass it, with one of the text lambdas as content, to
 * androidx.compose.material3.g.d. Every body runs i.d first, then a guarded branch that either
 * emits content between optional i.h and i.g calls or calls composer.C().
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.q0
import androidx.compose.material3.e1
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b
import androidx.compose.ui.res.b.c
import com.obbelia.frittenfax.R

/**
 * The fields below are plain vals, initialized in textual order the first time the object is
 * accessed, so each lambda is created once and every later read of a field returns that same
 * instance. Fields refer to other fields only from inside lambda bodies, and those bodies run
 * after initialization has finished. Eleven fields take an extra q0 argument and seven take only
 * the composer and the changed flags; a lambda of one shape cannot stand in where the other is
 * expected.
 */
internal object `ComposableSingletons$EditionSectionKt` {
    /**
     * Three-argument body showing R.string.edition_remove under key 1102233813, the same number as
     * in its field name and in its i.h call below. The q0 argument is accepted but never read. A
     * separate two-argument instance for the same resource is kept in lambda$917197486.
     */
    internal val `lambda$1102233813`: Function3<q0, g, Int, Unit> = b.b(
        1102233813,
        false,
        { _: q0, composer: g, changed: Int ->
            i.d(composer, "C162@6743L39,162@6738L45:EditionSection.kt#uhkhtw")
            // For three-argument bodies, the first value passed to composer.F is false only when
            // bits 0x11 of changed equal exactly 16. Example: changed = 16 gives 16 and 17 = 16,
            // so false; changed = 17 gives 17, true; changed = 0 gives 0, true. The low bit,
            // changed and 1, goes along as the second argument. The result picks between emitting
            // the text and the else branch.
            if (composer.F((changed and 0x11) != 16, changed and 1)) {
                // i.h runs only when i.c() returns true, and the matching i.g below is guarded by
                // the same check. The two calls therefore stay paired on each pass where i.c()
                // answers the same both times.
                if (i.c()) {
                    // Receives this lambda's key, the changed flags, -1 and a string naming this
                    // field and EditionSection.kt. The key is the same number that was given to
                    // b.b above.
                    i.h(
                        1102233813,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$1102233813.<anonymous> (EditionSection.kt:162)"
                    )
                }
                // Takes the edition_remove text from c as its first argument and leaves every
                // other option at null, 0L, 0 or false. The composer is followed by 0, 0 and
                // 262142. Fifteen of the sixteen text calls in this object use exactly this
                // pattern.
                e1.b(
                    c(R.string.edition_remove, composer, 0),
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
                    composer,
                    0,
                    0,
                    262142
                )
                // Closes what i.h opened above, under the same i.c() guard. Dropping only one of
                // the two guards would let one call run without the other whenever i.c() is true.
                if (i.c()) {
                    i.g()
                }
            } else {
                // Reached when composer.F returns false: no text is produced on this pass, and
                // composer.C() is called instead. Every lambda in this object ends its guarded
                // branch this way.
                composer.C()
            }
        }
    ) as Function3<q0, g, Int, Unit>

    /**
     * Cancel-labelled three-argument text under key -740241901. lambda$604368853 and
     * lambda$_1438851383 carry the same R.string.cancel text as separate instances with their own
     * keys, so editing one does not change the others.
     */
    internal val `lambda$_740241901`: Function3<q0, g, Int, Unit> = b.b(
        -740241901,
        false,
        { _: q0, composer: g, changed: Int ->
            i.d(composer, "C164@6886L31,164@6881L37:EditionSection.kt#uhkhtw")
            if (composer.F((changed and 0x11) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -740241901,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$-740241901.<anonymous> (EditionSection.kt:164)"
                    )
                }
                e1.b(
                    c(R.string.cancel, composer, 0),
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
                    composer,
                    0,
                    0,
                    262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function3<q0, g, Int, Unit>

    /**
     * First of the two-argument bodies. It takes only the composer and changed, with no q0
     * parameter, and shows R.string.edition_remove under key 917197486.
     */
    internal val `lambda$917197486`: Function2<g, Int, Unit> = b.b(
        917197486,
        false,
        { composer: g, changed: Int ->
            i.d(composer, "C156@6384L39,156@6379L45:EditionSection.kt#uhkhtw")
            // Two-argument bodies test the low two bits instead of 0x11: the first flag is false
            // only when changed and 3 equals exactly 2. Example: changed = 2 gives false; changed
            // = 3 gives 3, true; changed = 6 gives 6 and 3 = 2, false; changed = 0 gives true.
            if (composer.F((changed and 3) != 2, changed and 1)) {
                if (i.c()) {
                    i.h(
                        917197486,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$917197486.<anonymous> (EditionSection.kt:156)"
                    )
                }
                e1.b(
                    c(R.string.edition_remove, composer, 0),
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
                    composer,
                    0,
                    0,
                    262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function2<g, Int, Unit>

    /**
     * Shows R.string.edition_remove_confirm under key 2143443277. It has the same two-argument
     * shape and the same bit test as lambda$917197486 just above it.
     */
    internal val `lambda$2143443277`: Function2<g, Int, Unit> = b.b(
        2143443277,
        false,
        { composer: g, changed: Int ->
            i.d(composer, "C157@6454L47,157@6449L53:EditionSection.kt#uhkhtw")
            // Same two-bit test as the two-argument body above. Changing it to the 0x11 test of
            // the three-argument bodies would read the wrong bits of changed for this shape.
            if (composer.F((changed and 3) != 2, changed and 1)) {
                if (i.c()) {
                    i.h(
                        2143443277,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$2143443277.<anonymous> (EditionSection.kt:157)"
                    )
                }
                e1.b(
                    c(R.string.edition_remove_confirm, composer, 0),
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
                    composer,
                    0,
                    0,
                    262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function2<g, Int, Unit>

    /**
     * Shows R.string.edition_enter_key under key -1545389232. It is the only text lambda here that
     * fills the seventh argument of e1.b, with the value returned by
     * androidx.compose.ui.text.font.g.j.a().
     */
    internal val `lambda$_1545389232`: Function3<q0, g, Int, Unit> = b.b(
        -1545389232,
        false,
        { _: q0, composer: g, changed: Int ->
            i.d(composer, "C206@9673L42,206@9668L78:EditionSection.kt#uhkhtw")
            if (composer.F((changed and 0x11) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -1545389232,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$-1545389232.<anonymous> (EditionSection.kt:206)"
                    )
                }
                // The trailing integers 1572864, 0 and 262078 appear only in this call, which is
                // also the only call with a non-null seventh argument. Every other text call
                // passes 0, 0 and 262142 with null in that position.
                e1.b(
                    c(R.string.edition_enter_key, composer, 0),
                    null,
                    0L,
                    null,
                    0L,
                    null,
                    androidx.compose.ui.text.font.g.j.a(),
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
                    composer,
                    1572864,
                    0,
                    262078
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function3<q0, g, Int, Unit>

    /**
     * Shows R.string.edition_scan_qr under key -775194182. The body matches lambda$1102233813
     * except for the resource id and the key.
     */
    internal val `lambda$_775194182`: Function3<q0, g, Int, Unit> = b.b(
        -775194182,
        false,
        { _: q0, composer: g, changed: Int ->
            i.d(composer, "C209@9883L40,209@9878L46:EditionSection.kt#uhkhtw")
            if (composer.F((changed and 0x11) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -775194182,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$-775194182.<anonymous> (EditionSection.kt:209)"
                    )
                }
                e1.b(
                    c(R.string.edition_scan_qr, composer, 0),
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
                    composer,
                    0,
                    0,
                    262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function3<q0, g, Int, Unit>

    /**
     * Shows R.string.key_check under key 1642953427, using the three-argument shape with the
     * ignored q0 parameter.
     */
    internal val `lambda$1642953427`: Function3<q0, g, Int, Unit> = b.b(
        1642953427,
        false,
        { _: q0, composer: g, changed: Int ->
            i.d(composer, "C292@14427L34,292@14422L40:EditionSection.kt#uhkhtw")
            if (composer.F((changed and 0x11) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        1642953427,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$1642953427.<anonymous> (EditionSection.kt:292)"
                    )
                }
                e1.b(
                    c(R.string.key_check, composer, 0),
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
                    composer,
                    0,
                    0,
                    262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function3<q0, g, Int, Unit>

    /**
     * Shows R.string.cancel under key 604368853. It is a second three-argument cancel instance
     * beside lambda$_740241901 and differs from it only in key and source string.
     */
    internal val `lambda$604368853`: Function3<q0, g, Int, Unit> = b.b(
        604368853,
        false,
        { _: q0, composer: g, changed: Int ->
            i.d(composer, "C294@14541L31,294@14536L37:EditionSection.kt#uhkhtw")
            if (composer.F((changed and 0x11) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        604368853,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$604368853.<anonymous> (EditionSection.kt:294)"
                    )
                }
                e1.b(
                    c(R.string.cancel, composer, 0),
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
                    composer,
                    0,
                    0,
                    262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function3<q0, g, Int, Unit>

    /**
     * Shows R.string.key_dialog_title under key 1189462234. lambda$_755185173 and
     * lambda$2022696191 hold the same text under other keys, and all three are two-argument
     * lambdas.
     */
    internal val `lambda$1189462234`: Function2<g, Int, Unit> = b.b(
        1189462234,
        false,
        { composer: g, changed: Int ->
            i.d(composer, "C263@12508L41,263@12503L47:EditionSection.kt#uhkhtw")
            if (composer.F((changed and 3) != 2, changed and 1)) {
                if (i.c()) {
                    i.h(
                        1189462234,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$1189462234.<anonymous> (EditionSection.kt:263)"
                    )
                }
                e1.b(
                    c(R.string.key_dialog_title, composer, 0),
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
                    composer,
                    0,
                    0,
                    262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function2<g, Int, Unit>

    /**
     * Another key_dialog_title text, under key -755185173. Its body is identical to
     * lambda$1189462234 apart from the key and the strings given to i.d and i.h.
     */
    internal val `lambda$_755185173`: Function2<g, Int, Unit> = b.b(
        -755185173,
        false,
        { composer: g, changed: Int ->
            i.d(composer, "C269@12896L41,269@12891L47:EditionSection.kt#uhkhtw")
            if (composer.F((changed and 3) != 2, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -755185173,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$-755185173.<anonymous> (EditionSection.kt:269)"
                    )
                }
                e1.b(
                    c(R.string.key_dialog_title, composer, 0),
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
                    composer,
                    0,
                    0,
                    262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function2<g, Int, Unit>

    /**
     * Shows R.string.key_paste under key -828632765, using the three-argument shape.
     */
    internal val `lambda$_828632765`: Function3<q0, g, Int, Unit> = b.b(
        -828632765,
        false,
        { _: q0, composer: g, changed: Int ->
            i.d(composer, "C280@13788L34,280@13783L40:EditionSection.kt#uhkhtw")
            if (composer.F((changed and 0x11) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -828632765,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$-828632765.<anonymous> (EditionSection.kt:280)"
                    )
                }
                e1.b(
                    c(R.string.key_paste, composer, 0),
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
                    composer,
                    0,
                    0,
                    262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function3<q0, g, Int, Unit>

    /**
     * Shows R.string.edition_load_file under key 2065401786, using the three-argument shape.
     */
    internal val `lambda$2065401786`: Function3<q0, g, Int, Unit> = b.b(
        2065401786,
        false,
        { _: q0, composer: g, changed: Int ->
            i.d(composer, "C282@13976L42,282@13971L48:EditionSection.kt#uhkhtw")
            if (composer.F((changed and 0x11) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        2065401786,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$2065401786.<anonymous> (EditionSection.kt:282)"
                    )
                }
                e1.b(
                    c(R.string.edition_load_file, composer, 0),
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
                    composer,
                    0,
                    0,
                    262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function3<q0, g, Int, Unit>

    /**
     * Shows R.string.key_save under key 958619147, using the three-argument shape.
     */
    internal val `lambda$958619147`: Function3<q0, g, Int, Unit> = b.b(
        958619147,
        false,
        { _: q0, composer: g, changed: Int ->
            i.d(composer, "C365@17676L33,365@17671L39:EditionSection.kt#uhkhtw")
            if (composer.F((changed and 0x11) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        958619147,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$958619147.<anonymous> (EditionSection.kt:365)"
                    )
                }
                e1.b(
                    c(R.string.key_save, composer, 0),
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
                    composer,
                    0,
                    0,
                    262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function3<q0, g, Int, Unit>

    /**
     * Unlike the text lambdas, this two-argument body shows no text itself. It builds a click
     * handler bound to LicenseInput.clear and passes it, with lambda$_1098946010 as content, to
     * androidx.compose.material3.g.d.
     */
    internal val `lambda$1990430339`: Function2<g, Int, Unit> = b.b(
        1990430339,
        false,
        { composer: g, changed: Int ->
            i.d(composer, "C341@16453L19,341@16432L79:EditionSection.kt#uhkhtw")
            if (composer.F((changed and 3) != 2, changed and 1)) {
                if (i.c()) {
                    i.h(
                        1990430339,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$1990430339.<anonymous> (EditionSection.kt:341)"
                    )
                }
                // Takes LicenseInput into a local, so the same reference is both compared through
                // composer.l and bound by input::clear.
                val input = LicenseInput
                // Remembered click handler that clears the license input
                i.f(composer, 1543109814, "CC(remember):EditionSection.kt#9igjgp")
                // Runs inside the i.f / i.e bracket keyed 1543109814. inputChanged comes from
                // composer.l(input), and composer.g() on the next line returns the value
                // previously stored at this point.
                val inputChanged = composer.l(input)
                var onClick: Any? = composer.g()
                // The handler is rebuilt only when inputChanged is true or the stored value is
                // identical to g.a_4.a(). Example: when composer.l returns false and composer.g()
                // returns a handler stored on an earlier pass, that handler is reused. When
                // composer.g() returns the g.a_4.a() value, a new input::clear reference is
                // created and handed to composer.N.
                if (inputChanged || onClick === g.a_4.a()) {
                    onClick = input::clear
                    composer.N(onClick)
                }
                // i.e closes the bracket that i.f opened. Only the handler lookup and storage lie
                // inside it, not the call to androidx.compose.material3.g.d below.
                i.e(composer)
                // lambda$_1098946010 is declared further down in the object. Reading it here,
                // inside the body, is what makes this work: the read happens only when the lambda
                // runs, after every field is set. Moving the read into this field's initializer
                // would see it before it is assigned.
                androidx.compose.material3.g.d(
                    onClick as () -> Unit,
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    `lambda$_1098946010`,
                    composer,
                    805306368,
                    510
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function2<g, Int, Unit>

    /**
     * Third key_dialog_title text, under key 2022696191, using the two-argument shape like
     * lambda$1189462234 and lambda$_755185173.
     */
    internal val `lambda$2022696191`: Function2<g, Int, Unit> = b.b(
        2022696191,
        false,
        { composer: g, changed: Int ->
            i.d(composer, "C334@16004L41,334@15999L47:EditionSection.kt#uhkhtw")
            if (composer.F((changed and 3) != 2, changed and 1)) {
                if (i.c()) {
                    i.h(
                        2022696191,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$2022696191.<anonymous> (EditionSection.kt:334)"
                    )
                }
                e1.b(
                    c(R.string.key_dialog_title, composer, 0),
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
                    composer,
                    0,
                    0,
                    262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function2<g, Int, Unit>

    /**
     * Shows R.string.ok under key -1098946010. It is the content lambda that lambda$1990430339
     * passes to androidx.compose.material3.g.d, and it keeps the q0-taking shape used there.
     */
    internal val `lambda$_1098946010`: Function3<q0, g, Int, Unit> = b.b(
        -1098946010,
        false,
        { _: q0, composer: g, changed: Int ->
            i.d(composer, "C341@16481L27,341@16476L33:EditionSection.kt#uhkhtw")
            // This is the content body handed to androidx.compose.material3.g.d, so the composer
            // and changed it receives come from that call rather than from the enclosing lambda.
            if (composer.F((changed and 0x11) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -1098946010,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$-1098946010.<anonymous> (EditionSection.kt:341)"
                    )
                }
                e1.b(
                    c(R.string.ok, composer, 0),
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
                    composer,
                    0,
                    0,
                    262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function3<q0, g, Int, Unit>

    /**
     * Shows R.string.cancel under key -1438851383. It is the content that lambda$246702950 passes
     * to androidx.compose.material3.g.d.
     */
    internal val `lambda$_1438851383`: Function3<q0, g, Int, Unit> = b.b(
        -1438851383,
        false,
        { _: q0, composer: g, changed: Int ->
            i.d(composer, "C367@17799L31,367@17794L37:EditionSection.kt#uhkhtw")
            if (composer.F((changed and 0x11) != 16, changed and 1)) {
                if (i.c()) {
                    i.h(
                        -1438851383,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$-1438851383.<anonymous> (EditionSection.kt:367)"
                    )
                }
                e1.b(
                    c(R.string.cancel, composer, 0),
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
                    composer,
                    0,
                    0,
                    262142
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function3<q0, g, Int, Unit>

    /**
     * Follows the same steps as lambda$1990430339, with key 246702950 and its own bracket key
     * 858334425. It passes the cancel text in lambda$_1438851383 as content instead of the OK
     * text. Both handlers call the same LicenseInput.clear.
     */
    internal val `lambda$246702950`: Function2<g, Int, Unit> = b.b(
        246702950,
        false,
        { composer: g, changed: Int ->
            i.d(composer, "C367@17771L19,367@17750L83:EditionSection.kt#uhkhtw")
            if (composer.F((changed and 3) != 2, changed and 1)) {
                if (i.c()) {
                    i.h(
                        246702950,
                        changed,
                        -1,
                        "com.obbelia.frittenfax.ui.ComposableSingletons\$EditionSectionKt.lambda\$246702950.<anonymous> (EditionSection.kt:367)"
                    )
                }
                val input = LicenseInput
                // Remembered click handler that clears the license input
                i.f(composer, 858334425, "CC(remember):EditionSection.kt#9igjgp")
                // Same rule as the OK handler: a new handler is built only when composer.l reports
                // a change or composer.g() returns the g.a_4.a() value.
                val inputChanged = composer.l(input)
                var onClick: Any? = composer.g()
                if (inputChanged || onClick === g.a_4.a()) {
                    // The bound reference is created only on the rebuild branch. On other passes,
                    // the value read back from composer.g() is cast and passed on unchanged.
                    onClick = input::clear
                    composer.N(onClick)
                }
                i.e(composer)
                // lambda$_1438851383 is declared earlier in the object than this field. It is
                // still read only when this body runs, after the object has finished initializing.
                androidx.compose.material3.g.d(
                    onClick as () -> Unit,
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    `lambda$_1438851383`,
                    composer,
                    805306368,
                    510
                )
                if (i.c()) {
                    i.g()
                }
            } else {
                composer.C()
            }
        }
    ) as Function2<g, Int, Unit>
}
