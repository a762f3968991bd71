package com.obbelia.frittenfax.ui

import androidx.annotation.StringRes

/** Ein Eintrag der Lizenzseite: Name, Lizenz, Hinweis, Lizenztext in assets/licenses, Quelle. */
data class Component(
    @StringRes val name: Int,
    @StringRes val license: Int,
    @StringRes val note: Int,
    val textAsset: String?,
    val url: String,
)
