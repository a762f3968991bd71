/*
 * Callback that starts a scan with the given scanner.
 */
package com.obbelia.frittenfax.ui

internal class StartScanFromButton(
    private val scanner: DocumentScanner,
) : () -> Unit {
    override fun invoke() = startScan(scanner)
}
