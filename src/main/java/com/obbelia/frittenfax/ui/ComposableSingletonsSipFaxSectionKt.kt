/*
 * Keeps ten lambdas as vals of one object, so each is built once and reused every time it is read.
 * Every lambda resolves one R.string id through the composer and passes the result to e1.b, with
 * the other parameters left at null, zero or false. The first six take only the composer and an
 * Int. The last four also take a q0 argument and ignore it.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.q0
import androidx.compose.material3.e1
import androidx.compose.runtime.g
import androidx.compose.runtime.internal.b

import com.obbelia.frittenfax.R

internal object `ComposableSingletons$SipFaxSectionKt` {
/**
 * b.b receives the key -9629067, which matches the field name, negative sign included. Every key
 * in this object is distinct, which keeps the ten lambdas apart; a new lambda needs a key not
 * already used here.
 */
val `lambda$-9629067`: Function2<g, Int, Unit> = b.b(-9629067, false) { composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.sipfax_server, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function2<g, Int, Unit>

val `lambda$-101700130`: Function2<g, Int, Unit> = b.b(-101700130, false) { composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.sipfax_user, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function2<g, Int, Unit>

val `lambda$-775766915`: Function2<g, Int, Unit> = b.b(-775766915, false) { composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.sipfax_auth_user, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function2<g, Int, Unit>

val `lambda$-2123900485`: Function2<g, Int, Unit> = b.b(-2123900485, false) { composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.sipfax_proxy, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function2<g, Int, Unit>

val `lambda$840595811`: Function2<g, Int, Unit> = b.b(840595811, false) { composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.sipfax_ring, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function2<g, Int, Unit>

/**
 * This lambda differs from the five above it only in its resource id and key. Changing the text it
 * shows therefore means changing the string behind R.string.sipfax_ring_hint, not this code.
 */
val `lambda$549464246`: Function2<g, Int, Unit> = b.b(549464246, false) { composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.sipfax_ring_hint, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function2<g, Int, Unit>

/**
 * From here on the values are Function3 lambdas whose first q0 argument goes unused. The cast at
 * the end gives the value returned by b.b its declared Function3 type.
 */
val `lambda$1707363106`: Function3<q0, g, Int, Unit> = b.b(1707363106, false) { _: q0, composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.settings_save, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function3<q0, g, Int, Unit>

val `lambda$2140826165`: Function3<q0, g, Int, Unit> = b.b(2140826165, false) { _: q0, composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.sipfax_check, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function3<q0, g, Int, Unit>

val `lambda$539897842`: Function3<q0, g, Int, Unit> = b.b(539897842, false) { _: q0, composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.sipfax_from_phone, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function3<q0, g, Int, Unit>

/**
 * This is the last lambda in the object; like the three before it, it ignores its q0 argument and
 * only the resource id and key set it apart.
 */
val `lambda$-287317989`: Function3<q0, g, Int, Unit> = b.b(-287317989, false) { _: q0, composer: g, _: Int ->
    e1.b(androidx.compose.ui.res.b.c(R.string.sipfax_guide_title, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
} as Function3<q0, g, Int, Unit>
}
