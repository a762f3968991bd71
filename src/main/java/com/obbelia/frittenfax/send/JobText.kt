package com.obbelia.frittenfax.send

/** Bausteine einer Statuszeile, die JobTexts kodiert und in der Sprache der App rendert. */
sealed class JobText {
    data class Str(val value: String) : JobText()
    data class Num(val value: Long) : JobText()
    data class Time(val epochMillis: Long) : JobText()
    data class Res(val name: String, val args: List<JobText>) : JobText()
    data class Plural(val name: String, val quantity: Int, val args: List<JobText>) : JobText()
}
