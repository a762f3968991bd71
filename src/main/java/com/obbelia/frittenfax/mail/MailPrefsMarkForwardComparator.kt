/*
 * Orders map entries by their ForwardState time, latest first, for use in sorting.
 */
package com.obbelia.frittenfax.mail

import java.util.Comparator

/** Sortiert Einträge absteigend nach ihrer Zeit. */
class MailPrefsMarkForwardComparator : Comparator<Map.Entry<*, ForwardState>> {
    /**
     * With the arguments swapped, time 5 sorts before time 3.
     */
    override fun compare(a: Map.Entry<*, ForwardState>, b: Map.Entry<*, ForwardState>): Int =
        compareValues(b.value.time, a.value.time)
}
