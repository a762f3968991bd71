package com.obbelia.frittenfax

import com.obbelia.frittenfax.ui.FaxListController

/** Refreshes the fax list through [FaxListController.refresh]. */
class RefreshFaxListCallback(private val controller: FaxListController) : () -> Unit {
    /**
     * As a () -> Unit, it fits any no-argument callback slot.
     */
    override fun invoke() = controller.refresh()
}
