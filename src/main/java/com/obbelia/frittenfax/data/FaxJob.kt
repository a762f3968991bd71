package com.obbelia.frittenfax.data

import java.util.UUID

/** Zustand eines Auftrags in der Warteschlange. */
enum class JobState {
    WAITING, QUEUED, SENDING, SENT, FAILED, CANCELLED;

    /** Gesendet, gescheitert oder abgebrochen: nichts läuft mehr. */
    fun isFinished(): Boolean = this == SENT || this == FAILED || this == CANCELLED
}

/**
 * Ein Faxauftrag der Warteschlange. [pdfName] und [reportName] sind Dateinamen in
 * [Outbox.pdfDir]; [message] ist eine mit [com.obbelia.frittenfax.send.JobTexts] kodierte Statuszeile.
 */
data class FaxJob(
    val id: String = UUID.randomUUID().toString(),
    val number: String,
    val displayNumber: String = number,
    val recipientName: String = "",
    val subject: String = "",
    val pageCount: Int = 0,
    val pdfName: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val scheduledAt: Long = createdAt,
    val isScheduled: Boolean = false,
    val state: JobState = JobState.WAITING,
    val attempts: Int = 0,
    val maxAttempts: Int = 1,
    val message: String = "",
    val lastAttemptAt: Long = 0,
    val nextAttemptAt: Long = scheduledAt,
    val finishedAt: Long = 0,
    val pages: Int = 0,
    val remoteIdent: String = "",
    val seconds: Int = 0,
    val bitRate: Int = 0,
    val media: String = "",
    val reportName: String = "",
    val noFaxRetries: Int = 0,
    val ecmOff: Boolean = false,
    val senderName: String = "",
    val senderIdent: String = "",
    val senderHeader: String = "",
    val senderNumber: String = "",
    /** "pc": über den PC-Begleiter, sonst leer. */
    val route: String = "",
    val profileId: String = "",
    val profileLabel: String = "",
    val pcCoverWanted: Boolean = false,
    val pcNote: String = "",
    val pcJobId: String = "",
) {
    /** Geht über den PC-Begleiter statt über die Box. */
    val viaPc: Boolean get() = route == "pc"

    /** Die Einstellungen mit dem Absender dieses Auftrags. */
    fun settingsFor(settings: FaxSettingsData): FaxSettingsData =
        settings.withSender(senderIdent, senderHeader, senderNumber)
}
