package com.obbelia.frittenfax.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.ui.theme.FaxIcons

/** Das Fax-Symbol der Fax-Knöpfe im Anrufe-Bildschirm. */
@Composable
internal fun PrintIcon() = FaxIcon(FaxIcons.pdf, stringResource(R.string.calls_fax_to))
