package com.obbelia.frittenfax

import com.obbelia.frittenfax.fritzbox.FaxFile
import com.obbelia.frittenfax.ui.FaxListController
import java.io.File

/** The local file for [fax], or null when [FaxListController.localFile] fails. */
fun localFileOrNull(controller: FaxListController, fax: FaxFile): File? =
    runCatching { controller.localFile(fax) }.getOrNull()
