package com.obbelia.frittenfax.ui

import androidx.compose.runtime.n
import kotlinx.coroutines.a
import kotlinx.coroutines.e
import kotlinx.coroutines.k

// Closes the opened pages in a new coroutine when disposed. With opened == null nothing
// is open and nothing is closed.
private class OpenedPagesDisposable(private val opened: PdfPages?) : n {
    override fun dispose() {
        opened?.let { pages ->
            a.c(e.a(k.b())) {
                pages.close()
            }
        }
    }
}
