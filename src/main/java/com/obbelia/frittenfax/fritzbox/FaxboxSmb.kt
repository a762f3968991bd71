/*
 * Lists and downloads fax PDFs from two places: the box's SMB share and the folder dir, which
 * holds the faxes the app received itself. Both list and downloadAll handle the local files first.
 * They open the share only when the account is not SIP-only. Each withShare call connects, logs on
 * and opens the share anew, then closes all of it after the block, so no connection is kept
 * between calls.
 */
package com.obbelia.frittenfax.fritzbox

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mserref.NtStatus
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.fax.AccountMode
import com.obbelia.frittenfax.fax.FaxFileName
import java.io.File
import java.util.EnumSet

/**
 * Die Faxablage der Box über SMB (Freigabe `FRITZ.NAS`, Ordner `FRITZ/faxbox`), zusammen mit
 * den Faxen, die die App selbst empfangen hat und in [dir] ablegt. Bei einem reinen
 * SIP-Zugang gibt es keine Box, dann zählt nur [dir].
 */
class FaxboxSmb(private val creds: FritzCredentials, private val dir: File) {

    /** Empfangene Faxe und die Sendekopien der Box. */
    class Listing(val received: List<FaxFile>, val sentCopies: List<FaxFile>)

    /**
     * Local files are read before any network access, so a SIP-only account still lists its own
     * faxes.
     */
    fun list(): Listing {
        val local = dir.listFiles { f -> f.isFile && f.name.endsWith(".pdf", ignoreCase = true) }.orEmpty()
            .map { FaxFile(it.name, it.length(), it.lastModified()) }
        if (AccountMode.isSipOnly(creds)) return Listing(local, emptyList())
        val box = withShare { share ->
            share.list(FAXBOX, "*.pdf").filter { it.fileName.endsWith(".pdf", ignoreCase = true) }.map {
                FaxFile(it.fileName, it.endOfFile, it.lastWriteTime.toEpochMillis())
            }
        }
        val (sent, received) = box.partition { FaxFileName.isSentCopy(it.name) }
        /**
         * A local file whose name also appears on the box is dropped, so a fax is shown once with
         * the box's size and time; for example, if the box has a.pdf and dir has a.pdf and b.pdf,
         * received holds the box's a.pdf plus the local b.pdf.
         */
        return Listing(received + local.filter { l -> box.none { it.name == l.name } }, sent)
    }

    /** Lädt [fax] nach [target]; ein selbst empfangenes Fax wird aus [dir] kopiert. */
    fun download(fax: FaxFile, target: File) {
        downloadAll(listOf(fax to target), { true }) { _, _ -> }
    }

    /** Lädt die Paare über eine Verbindung; nach jedem Fax [onEach], solange [shouldContinue]. */
    fun downloadAll(
        pairs: List<Pair<FaxFile, File>>,
        shouldContinue: () -> Boolean,
        onEach: (FaxFile, File) -> Unit,
    ) {
        // A fax counts as local whenever a file of that name exists in dir, even if it came from
        // the box listing, and is then copied rather than fetched.
        val (local, remote) = pairs.partition { File(dir, it.first.name).isFile }
        for ((fax, target) in local) {
            if (!shouldContinue()) return
            File(dir, fax.name).copyTo(target, overwrite = true)
            onEach(fax, target)
        }
        // For a SIP-only account, remote faxes are skipped without any error.
        if (remote.isEmpty() || AccountMode.isSipOnly(creds)) return
        withShare { share ->
            for ((fax, target) in remote) {
                // Cancellation is checked only before each file, so a transfer that has started
                // always finishes and onEach still runs for it.
                if (!shouldContinue()) break
                target.parentFile?.mkdirs()
                share.openFile(
                    "$FAXBOX\\${fax.name}",
                    EnumSet.of(AccessMask.GENERIC_READ),
                    null,
                    SMB2ShareAccess.ALL,
                    SMB2CreateDisposition.FILE_OPEN,
                    null,
                ).use { f -> f.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } } }
                onEach(fax, target)
            }
        }
    }

    private fun <T> withShare(block: (DiskShare) -> T): T = try {
        SMBClient().use { client ->
            client.connect(creds.host).use { conn ->
                val session = conn.authenticate(AuthenticationContext(creds.user, creds.password.toCharArray(), ""))
                (session.connectShare(SHARE) as DiskShare).use(block)
            }
        }
    } catch (e: SMBApiException) {
        // Any other SMB status, and any exception that is not an SMBApiException, passes through
        // unchanged.
        throw when (e.status) {
            NtStatus.STATUS_LOGON_FAILURE -> FaxboxException(R.string.fax_err_logon, e)
            NtStatus.STATUS_ACCESS_DENIED -> FaxboxException(R.string.fax_err_access_denied, e)
            else -> e
        }
    }

    companion object {
        private const val SHARE = "FRITZ.NAS"
        private const val FAXBOX = "FRITZ\\faxbox"
    }
}
