package com.obbelia.frittenfax.ui

import android.content.Context
import com.obbelia.frittenfax.data.BoxSentCopies
import com.obbelia.frittenfax.data.SentEntry

/** Blendet die Box-Kopie in der lokalen Box-Kopie-Liste (BoxSentCopies) aus. */
internal suspend fun hideBoxCopy(context: Context, entry: SentEntry.Box) {
    // Only the fax name is passed, so that name alone identifies which copy to hide.
    BoxSentCopies.hide(context, entry.fax.name)
}
