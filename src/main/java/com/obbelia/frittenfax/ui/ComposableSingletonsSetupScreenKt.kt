/*
 * Holds four lambdas that are built once with this object and shared by every caller. Each looks
 * up one string resource through the passed composer and hands the result to e1.b, leaving the
 * remaining arguments null, zero or false. The first three take only the composer and an Int. The
 * connect lambda also receives a q0 value, which it ignores.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.q0
import androidx.compose.material3.e1
import androidx.compose.runtime.g
import androidx.compose.runtime.internal.b

import com.obbelia.frittenfax.R

internal object `ComposableSingletons$SetupScreenKt` {
/**
 * Each lambda goes through b.b under an integer key equal to the number in its field name, here
 * 1700109555. No two keys in this object are the same.
 */
val `lambda$1700109555`: Function2<g, Int, Unit> = b.b(1700109555, false) { composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.setup_host, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function2<g, Int, Unit>

val `lambda$1145618396`: Function2<g, Int, Unit> = b.b(1145618396, false) { composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.setup_user, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function2<g, Int, Unit>

val `lambda$839983867`: Function2<g, Int, Unit> = b.b(839983867, false) { composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.setup_password, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function2<g, Int, Unit>

val `lambda$-1730614179`: Function3<q0, g, Int, Unit> = b.b(-1730614179, false) { _: q0, composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.setup_connect, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function3<q0, g, Int, Unit>
}
