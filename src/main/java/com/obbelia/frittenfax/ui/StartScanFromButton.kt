package com.obbelia.frittenfax.ui

/**
 * Each invocation passes the held scanner to startScan, nothing else.
 */
private class StartScanFromButton(
    private val scanner: DocumentScanner,
) : () -> Unit {
    override fun invoke() = startScan(scanner)
}
