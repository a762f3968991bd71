package com.obbelia.frittenfax.work

import java.util.Calendar

/** Zeiten für die Knöpfe der Benachrichtigungen. */
object NotificationActions {
    /** Morgen um 8:00 Uhr Ortszeit. */
    fun tomorrowAt8(now: Long = System.currentTimeMillis()): Long =
        Calendar.getInstance().apply {
            timeInMillis = now
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 8)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
}
