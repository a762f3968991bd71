/*
 * Provides four lambdas for the signature dialog, each built once with the object. Each takes an
 * ignored q0, the composer and an Int, and emits text through e1.b. Three load their text from
 * R.string resources; the first uses a fixed literal instead.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.q0
import androidx.compose.material3.e1
import androidx.compose.material3.y
import androidx.compose.runtime.g
import androidx.compose.runtime.internal.b

import com.obbelia.frittenfax.R

internal object `ComposableSingletons$SignatureDialogKt` {
val `lambda$-1592736516`: Function3<q0, g, Int, Unit> = b.b(-1592736516, false) { _: q0, composer: g, _: Int ->
    e1.b("\u00D7", null, y.a.a(composer, y.b).b(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, y.a.d(composer, y.b).j(), composer, 6, 0, 131066)
} as Function3<q0, g, Int, Unit>

val `lambda$1836906024`: Function3<q0, g, Int, Unit> = b.b(1836906024, false) { _: q0, composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.sig_clear, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function3<q0, g, Int, Unit>

val `lambda$-2119359585`: Function3<q0, g, Int, Unit> = b.b(-2119359585, false) { _: q0, composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.cancel, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function3<q0, g, Int, Unit>

/**
 * This follows the same resource pattern as the clear and cancel lambdas above; only the R.string
 * id and the b.b key differ.
 */
val `lambda$-919384229`: Function3<q0, g, Int, Unit> = b.b(-919384229, false) { _: q0, composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.sig_save_use, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function3<q0, g, Int, Unit>
}
