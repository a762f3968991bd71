/*
 * Renders one job row of a lazy list: the index picks a FaxJob from the held list, and
 * JobCompactCard draws it together with actions.onSent. The index is folded into the same dirty
 * mask as the inbox row, and only the second branch draws.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.lazy.b
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import com.obbelia.frittenfax.data.FaxJob

class JobItemContent(
    private val list: List<FaxJob>,
    private val actions: HomeActions,
) : (b, Int, g, Int) -> Unit {
    override fun invoke(
        `$this$items`: b,
        it: Int,
        `$composer`: g,
        `$changed`: Int,
    ) {
        var `$dirty` = `$changed`
        i.d(`$composer`, "CN(it)400@19631L17:HomeScreen.kt#uhkhtw")
        if ((`$changed` and 48) == 0) {
            `$dirty` = `$dirty` or if (`$composer`.i(it)) 32 else 16
        }
        if (!`$composer`.F((`$dirty` and 145) != 144, `$dirty` and 1)) {
            `$composer`.C()
        } else {
            if (i.c())
                i.h(
                    1375594465,
                    `$dirty`,
                    -1,
                    "com.obbelia.frittenfax.ui.items3.<anonymous> (HomeScreen.kt:400)",
                )
            val job: FaxJob = list[it]
            `$composer`.X(529227906)
            i.d(`$composer`, "CN(job)*342@17013L35:HomeScreen.kt#uhkhtw")
            // onSent is passed through unchanged, so no per-item handler is built here, unlike the
            // inbox row.
            JobCompactCard(job = job, onSent = actions.onSent, `$composer`, 0)
            `$composer`.L()
            if (i.c()) i.g()
        }
    }
}
