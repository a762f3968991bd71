/*
 * Draws one row of a lazy list of outbox mail jobs, invoked by the list with the item scope and
 * row index. It takes the job at that index, reads its progress from a shared map keyed by job id,
 * and builds four callbacks (open, retry, delete, cancel) that are kept across recompositions.
 * These go with the job to MailJobCard. The whole row is skipped when the composer reports its
 * inputs unchanged.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.obbelia.frittenfax.mail.MailJob
import com.obbelia.frittenfax.mail.MailOutbox
import kotlinx.coroutines.CoroutineScope

/**
 * The last field holds progress values per job id; the other captured values are passed straight
 * into the callback builders.
 */
class MailJobItem(private val items: List<MailJob>, private val onOpenInlined: (MailJob) -> Unit, private val scopeInlined: CoroutineScope, private val contextInlined: Context, private val outboxInlined: MailOutbox, private val runningDelegateInlined: MutableState<Map<String, Float>>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(itemScope: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        var `$dirty` = `$changed`
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        // When the caller has not already settled whether itemScope changed, mark it 4 (changed)
        // or 2 (same).
        if ((`$changed` and 6) == 0) {
          `$dirty` = `$dirty` or (if (`$composer`.changed(itemScope)) 4 else 2)
        }
        if ((`$changed` and 48) == 0) {
          `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 32 else 16)
        }
        // Example: with $changed 0, an unchanged itemScope and a changed index, $dirty is 2 or 32
        // = 34, and 34 and 147 = 2, which is not 146, so the row is drawn. Only when the masked
        // bits read exactly 146, which includes the "same" marks 2 and 16, may the body be
        // skipped.
        if (!`$composer`.shouldExecute((`$dirty` and 147) != 146, `$dirty` and 1)) {
          `$composer`.skipToGroupEnd()
          return
        }
        if (isTraceInProgress()) {
          traceEventStart(802480018, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        }
        // The list index must fall inside items, or this throws.
        val job = items[index]
        `$composer`.startReplaceableGroup(-555174852)
        sourceInformation(`$composer`, "CN(job)*111@5753L18,112@5807L107,115@5955L59,116@6051L215,109@5661L627:MailOutboxScreen.kt#uhkhtw")
        // Null when the job id has no entry, and then the card gets no progress. Reading value
        // makes the row recompose whenever the map is replaced.
        val progress = runningDelegateInlined.value[job.id]
        sourceInformationMarkerStart(`$composer`, 1367566790, "CC(remember):MailOutboxScreen.kt#9igjgp")
        // A new open callback is built only if the handler or the job differs from the last
        // composition.
        val openInvalid = `$composer`.changed(onOpenInlined) or `$composer`.changedInstance(job)
        // Remembered values come back in the order they were stored, so these four cache blocks
        // must stay in this order and must never be skipped conditionally.
        var openCached = `$composer`.rememberedValue()
        if (openInvalid || openCached === Composer.Empty) {
          val `value$iv` = openJobAction(onOpenInlined, job)
          `$composer`.updateRememberedValue(`value$iv`)
          openCached = `value$iv`
        }
        val onOpen = openCached as Function0<Unit>
        sourceInformationMarkerEnd(`$composer`)
        sourceInformationMarkerStart(`$composer`, 1367568607, "CC(remember):MailOutboxScreen.kt#9igjgp")
        // Retry depends on the scope, context, outbox and job. A change to any one of them
        // rebuilds the callback, so it never keeps an old job or outbox.
        val retryInvalid = `$composer`.changedInstance(scopeInlined) or `$composer`.changedInstance(contextInlined) or `$composer`.changedInstance(outboxInlined) or `$composer`.changedInstance(job)
        var retryCached = `$composer`.rememberedValue()
        if (retryInvalid || retryCached === Composer.Empty) {
          val `value$iv2` = retryJobAction(contextInlined, outboxInlined, job, scopeInlined)
          `$composer`.updateRememberedValue(`value$iv2`)
          retryCached = `value$iv2`
        }
        val onRetry = retryCached as Function0<Unit>
        sourceInformationMarkerEnd(`$composer`)
        sourceInformationMarkerStart(`$composer`, 1367573295, "CC(remember):MailOutboxScreen.kt#9igjgp")
        val deleteInvalid = `$composer`.changedInstance(scopeInlined) or `$composer`.changedInstance(contextInlined) or `$composer`.changedInstance(outboxInlined) or `$composer`.changedInstance(job)
        var deleteCached = `$composer`.rememberedValue()
        if (deleteInvalid || deleteCached === Composer.Empty) {
          val `value$iv3` = deleteJobAction(contextInlined, outboxInlined, job, scopeInlined)
          `$composer`.updateRememberedValue(`value$iv3`)
          deleteCached = `value$iv3`
        }
        val onDelete = deleteCached as Function0<Unit>
        sourceInformationMarkerEnd(`$composer`)
        sourceInformationMarkerStart(`$composer`, 1367576523, "CC(remember):MailOutboxScreen.kt#9igjgp")
        // Cancel checks the same four inputs as retry and delete, only in a different order.
        val cancelInvalid = `$composer`.changedInstance(scopeInlined) or `$composer`.changedInstance(contextInlined) or `$composer`.changedInstance(job) or `$composer`.changedInstance(outboxInlined)
        var cancelCached = `$composer`.rememberedValue()
        if (cancelInvalid || cancelCached === Composer.Empty) {
          val `value$iv4` = cancelJobAction(contextInlined, job, outboxInlined, scopeInlined)
          `$composer`.updateRememberedValue(`value$iv4`)
          cancelCached = `value$iv4`
        }
        val onCancel = cancelCached as Function0<Unit>
        sourceInformationMarkerEnd(`$composer`)
        // Passing 0 as the changed flags tells the card to check all of its arguments itself.
        MailJobCard(job, progress, onOpen, onRetry, onDelete, onCancel, `$composer`, 0)
        `$composer`.endReplaceableGroup()
        if (isTraceInProgress()) {
          traceEventEnd()
        }
    }
}
