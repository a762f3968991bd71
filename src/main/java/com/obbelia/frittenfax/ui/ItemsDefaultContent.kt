/*
 * Draws one row of a lazy list for a given index, choosing the card by the item's runtime type: a
 * DayGroup gets a GroupHeader, a SentEntry.App a JobCard, a SentEntry.Box a BoxCopyCard, and any
 * other item nothing. The constructor holds the items and the callbacks, which are passed
 * unchanged into the cards.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.obbelia.frittenfax.data.DayGroup
import com.obbelia.frittenfax.data.SentEntry
import com.obbelia.frittenfax.fritzbox.FritzCredentials

/** Zeilen-Darstellung: Verlaufs-Eintrag oder Tages-Überschrift. */
private class ItemsDefaultContent(
    val effectiveItems: List<Any?>, val context: Context,
    val effectiveOnEdit: (Any?, Any?, Any?) -> Any,
    val effectiveOnMail: (Any?, Any?, Any?) -> Any,
    val effectiveCredentials: FritzCredentials,
    val effectiveOnForward: (Any?) -> Any,
    val effectiveOnResend: (Any?, Any?, Any?) -> Any,
    val effectiveDraftHasContent: () -> Boolean,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(`$this$items`: LazyItemScope, it: Int, `$composer`: Composer, `$changed`: Int) {
        var `%changed` = `$changed`
        // When the caller left the two low bits for the scope unset, they are filled with 4 or 2
        // from the composer's answer for it.
        if ((`$changed` and 6) == 0) {
            `%changed` = `%changed` or (if (`$composer`.W(`$this$items`)) 4 else 2)
        }
        // The index gets the same treatment, using 32 or 16.
        if ((`$changed` and 48) == 0) `%changed` = `%changed` or (if (`$composer`.i(it)) 32 else 16)
        // With %changed equal to 146 the masked value is also 146, so the body is skipped and only
        // C runs.
        if (`$composer`.F((`%changed` and 147) != 146, `%changed` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, `%changed`, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Indexes directly, so it must lie within effectiveItems.
            val e = this.effectiveItems[it]
            `$composer`.X(-313586798)
            if (e is DayGroup) {
                `$composer`.X(266980500)
                GroupHeader(e, `$composer`, 0)
                `$composer`.L()
            } else if (e is SentEntry.App) {
                `$composer`.X(266982669)
                JobCard(e.job, this.context, this.effectiveOnEdit, this.effectiveOnMail, `$composer`, 0, 0)
                `$composer`.L()
            } else {
                if (e is SentEntry.Box) {
                    `$composer`.X(266985658)
                    BoxCopyCard(e, this.context, this.effectiveCredentials, this.effectiveOnForward, this.effectiveOnMail, this.effectiveOnEdit, this.effectiveOnResend, this.effectiveDraftHasContent, `$composer`, 0, 0)
                } else {
                    // Items of no known type still get their own key number, so each X here is
                    // matched by the single L below.
                    `$composer`.X(-323268068)
                }
                `$composer`.L()
            }
            `$composer`.L()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.C()
        }
    }
}
