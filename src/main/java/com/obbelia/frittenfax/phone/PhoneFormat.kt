/*
 * Formats a duration in milliseconds as m:ss, or h:mm:ss from one hour; negative input gives 0:00.
 */
package com.obbelia.frittenfax.phone

object PhoneFormat {
    /** h:mm:ss ab 1 h, sonst m:ss. */
    fun duration(ms: Long): String {
        val s = maxOf(ms / 1000, 0L)
        return if (s >= 3600)
            "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
        else
            "%d:%02d".format(s / 60, s % 60)
    }
}
