package com.obbelia.frittenfax.ui

import androidx.annotation.StringRes
import com.obbelia.frittenfax.R

/** The tabs of the recipient screen, in their order. */
enum class RecipientTab(@StringRes val title: Int) {
    FAVORITES(R.string.rec_tab_favorites),
    RECENT(R.string.rec_tab_recent),
    CONTACTS(R.string.nav_contacts),
}
