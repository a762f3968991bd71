package com.obbelia.frittenfax.ui

/** Bound reference to [FaxListController.testCapi] for a button. */
internal class TestCapiAction(private val controller: FaxListController) : () -> Unit {
    /**
     * Each call runs testCapi on the controller given at construction.
     */
    override fun invoke() = controller.testCapi()
}
