/*
 * Renders one inbox row of a lazy list: the index picks an entry from the held list, a click
 * handler that passes the entry's fax to actions.onOpenFax is built or reused, and
 * InboxCompactCard draws the entry with it. The index is folded into a dirty mask, which decides
 * whether the drawing branch runs.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.lazy.b
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import com.obbelia.frittenfax.data.InboxEntry

class InboxItemContent(
    private val list: List<InboxEntry>,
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
        // When $changed is 0, $dirty becomes 32 or 16; masked with 145 that gives 0 or 16, never
        // 144, so the first argument passed to F is true.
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
            val entry: InboxEntry = list[it]
            `$composer`.X(1654246560)
            i.d(`$composer`, "CN(entry)*332@16447L32,332@16423L56:HomeScreen.kt#uhkhtw")
            i.f(`$composer`, -1193562453, "CC(remember):HomeScreen.kt#9igjgp")
            val currentActions: HomeActions = actions
            val openEntry: InboxEntry = entry
            // Reuse the remembered click handler unless the actions or the entry changed.
            val invalid: Boolean =
                `$composer`.W(currentActions) or `$composer`.W(openEntry)
            var cached: Any? = `$composer`.g()
            // If invalid is false and the slot holds an earlier value, that handler is reused;
            // otherwise onOpen is created, stored through N and used instead.
            if (invalid || cached === g.a_4.a()) {
                val onOpen: () -> Unit = { currentActions.onOpenFax(openEntry.fax) }
                `$composer`.N(onOpen)
                cached = onOpen
            }
            val open: () -> Unit = cached as () -> Unit
            i.e(`$composer`)
            com.obbelia.frittenfax.ui.InboxCompactCard(entry, open, `$composer`, 0)
            `$composer`.L()
            if (i.c()) i.g()
        }
    }
}
