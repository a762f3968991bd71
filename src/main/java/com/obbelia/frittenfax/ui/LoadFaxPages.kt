package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.fritzbox.FaxFile
import com.obbelia.frittenfax.fritzbox.FritzCredentials
import java.io.File

// Loads a fax and returns its file together with the opened pages.
fun loadFaxPages(context: Context, creds: FritzCredentials, fax: FaxFile): Pair<File, PdfPages> =
    loadFax(context, creds, fax)
