package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.data.FaxThumb
import com.obbelia.frittenfax.data.FaxThumbs
import com.obbelia.frittenfax.fritzbox.FaxFile

/** Loads the thumbnail for a fax, or null. */
internal fun loadThumb(context: Context, fax: FaxFile): FaxThumb? = FaxThumbs.load(context, fax)
