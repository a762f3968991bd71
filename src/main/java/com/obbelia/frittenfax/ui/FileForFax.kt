/*
 * Resolves a fax to its local File by asking the list controller.
 */
package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.fritzbox.FaxFile
import java.io.File

internal fun fileForFax(controller: FaxListController, fax: FaxFile): File = controller.localFile(fax)
