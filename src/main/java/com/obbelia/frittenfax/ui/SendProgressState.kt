package com.obbelia.frittenfax.ui

import com.obbelia.frittenfax.data.FaxJob
import com.obbelia.frittenfax.send.JobTexts

/** Fortschritt eines laufenden Auftrags: gesendete Seite von [total], aus seiner Statuszeile gelesen. */
data class SendProgress(val page: Int?, val total: Int) {
    /** Anteil der gesendeten Seiten; null, solange keine Seite bekannt ist. */
    val fraction: Float? get() = page?.takeIf { total > 0 }?.let { (it.toFloat() / total).coerceIn(0f, 1f) }

    companion object {
        fun of(job: FaxJob): SendProgress = SendProgress(JobTexts.sentPages(job.message), job.pageCount)
    }
}
