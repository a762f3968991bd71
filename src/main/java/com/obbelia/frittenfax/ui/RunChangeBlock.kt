package com.obbelia.frittenfax.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Startet den Änderungsblock als Coroutine im übergebenen Scope. */
internal fun change(scope: CoroutineScope, block: suspend () -> Unit) {
    // The launched Job is discarded, so callers cannot await or cancel it.
    scope.launch { block() }
}
