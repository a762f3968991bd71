package com.obbelia.frittenfax

import android.content.Context
import com.obbelia.frittenfax.widget.Shortcuts

/** Refresh the launcher shortcuts through [Shortcuts]. */
fun updateShortcuts(context: Context) = Shortcuts.update(context)
