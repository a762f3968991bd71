/*
 * Shows a modal dialog only while the controller holds a CAPI status string, with that text as the
 * body. Both the OK button and a dismiss request call the controller's dismissCapiStatus, and the
 * dialog's content follows the controller's status and testing values.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obbelia.frittenfax.R

/** Shows the current CAPI status text, with a progress indicator while a test runs. */
@Composable
fun CapiStatusDialog(controller: FaxListController) {
    // A null status returns before any UI is emitted, so no dialog is shown.
    val status = controller.capiStatus ?: return
    AlertDialog(
        onDismissRequest = controller::dismissCapiStatus,
        confirmButton = {
            TextButton(
                onClick = controller::dismissCapiStatus,
                enabled = !controller.capiTesting,
            ) {
                Text(stringResource(R.string.dialog_ok))
            }
        },
        title = {
            Text(stringResource(R.string.capi_status_title))
        },
        text = {
            Column {
                Text(status)
                // The spinner follows the same testing flag that disables OK.
                if (controller.capiTesting) {
                    CircularProgressIndicator(modifier = Modifier.padding(top = 16.dp))
                }
            }
        },
    )
}
