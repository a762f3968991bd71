/*
 * Wraps prepareShare as a suspend function value that returns the share Intent for one document,
 * or null.
 */
package com.obbelia.frittenfax.ui

import android.content.Context
import android.content.Intent

import com.obbelia.frittenfax.send.DraftDocument

import kotlinx.coroutines.CoroutineScope

private class ShareChooser(
    private val context: Context,
    private val doc: DraftDocument,
) : suspend (CoroutineScope) -> Intent? {
    override suspend fun invoke(scope: CoroutineScope): Intent? = prepareShare(context, doc)
}
