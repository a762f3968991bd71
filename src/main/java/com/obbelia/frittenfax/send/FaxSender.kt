package com.obbelia.frittenfax.send

import java.io.File

/** Sendet eine PDF-Datei als Fax an eine Nummer; Fortschritt als kodierte Statuszeilen. */
interface FaxSender {
    fun send(number: String, pdf: File, onProgress: (String) -> Unit): SendResult

    /** Laufenden Versand abbrechen (von einem anderen Thread aus). */
    fun cancel() {}
}
