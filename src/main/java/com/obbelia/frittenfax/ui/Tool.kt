package com.obbelia.frittenfax.ui

/** The page editor's active tool: none (select/move), pen, redaction box, or placing a prepared mark. */
enum class Tool { NONE, PEN, REDACT, PLACE }
