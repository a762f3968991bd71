/*
 * Computes a cover page count as Compose produced state. A blank message publishes 1 at once.
 * Otherwise it waits briefly, then renders the preview cover on a background dispatcher and
 * publishes its page count.
 */
package com.obbelia.frittenfax.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope

import com.obbelia.frittenfax.data.FaxSettingsData
import com.obbelia.frittenfax.send.CoverRenderer
import com.obbelia.frittenfax.send.SendDraft

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private class CoverPagesProducer(
    private val draft: SendDraft,
    private val context: Context,
    private val settings: MutableState<FaxSettingsData>,
) : suspend (ProduceStateScope<Int>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<Int>) {
        // Nothing to render, so the cover is taken to be one page.
        if (draft.message.isBlank()) {
            scope.value = 1
            return
        }
        // Debounce before rendering the cover preview
        delay(400)
        // Settings are read only after the wait, so the render uses their latest value.
        scope.value = withContext(Dispatchers.Default) {
            // A cover that cannot be rendered counts as one page
            try {
                CoverRenderer.pageCount(
                    context,
                    draft.previewCover(context, settings.value),
                )
            } catch (e: Throwable) {
                1
            }
        }
    }
}
