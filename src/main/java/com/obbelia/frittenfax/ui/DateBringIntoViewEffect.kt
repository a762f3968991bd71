/*
 * Scrolls the date field into view once when showDate is set. It then clears the flag, so one
 * request gives one scroll.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

import kotlinx.coroutines.CoroutineScope

private class DateBringIntoViewEffect(
    private val dateRequester: BringIntoViewRequester,
    private val showDate: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!showDate.value) return
        // Wait for the next frame before scrolling
        withFrameNanos { }
        dateRequester.bringIntoView()
        // The flag is cleared only after the scroll; if the coroutine is cancelled earlier, it
        // stays true.
        showDate.value = false
    }
}
