package com.obbelia.frittenfax.fax

/** How a page is brought to fax black and white: text is thresholded, a photo is dithered. */
enum class QualityMode { TEXT, PHOTO }
