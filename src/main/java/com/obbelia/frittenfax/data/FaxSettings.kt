package com.obbelia.frittenfax.data

/**
 * Vereinheitlicht Zeilenumbrüche, entfernt Leerraum am Zeilenende und um den Block
 * und begrenzt auf 300 Zeichen.
 */
private fun cleanBlock(s: String): String =
    s
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .lines()
        .joinToString("\n") { it.trimEnd() }
        .trim()
        .take(300)
