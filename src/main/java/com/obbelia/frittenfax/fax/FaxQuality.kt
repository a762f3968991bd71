package com.obbelia.frittenfax.fax

/** Quality of a sent document: [mode], and [bright] / [contrast] in -100..100 (0 = unchanged). */
data class FaxQuality(
    val mode: QualityMode = QualityMode.TEXT,
    val bright: Int = 0,
    val contrast: Int = 0,
)
