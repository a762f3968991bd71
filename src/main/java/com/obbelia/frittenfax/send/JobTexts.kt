/*
 * Converts the status lines of send jobs between three forms: a structured JobText tree, a
 * persisted string and a displayed string. res and of build trees only from string resources
 * listed in STRINGS. encode writes a tree as JSON behind PREFIX, and decode reads it back,
 * treating unprefixed strings as plain text. render turns stored names back into resources when
 * the line is shown, formatting arguments recursively, so the text uses the current locale.
 * fromError builds such trees from exceptions, and sentPages reads the page count from an encoded
 * line without rendering it.
 */
package com.obbelia.frittenfax.send

import android.content.Context
import androidx.annotation.StringRes
import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.capi.CapiException
import com.obbelia.frittenfax.data.UserTextException
import com.obbelia.frittenfax.ui.errorText
import com.obbelia.frittenfax.ui.formatFaxDate
import org.json.JSONArray
import org.json.JSONObject

/** Kodiert und rendert die Statuszeilen der Versandaufträge. */
object JobTexts {

    /**
     * This marker separates encoded lines from plain text in decode and isEncoded, so plain text
     * that starts with it would be read as encoded.
     */
    private const val PREFIX = "\u0001jt:"

    /** Für die Persistenz freigegebene Texte: gelisteter Name ↔ Ressource. */
    private val STRINGS: Map<String, Int> = mapOf(
        "call_preparing" to R.string.call_preparing,
        "call_connecting" to R.string.call_connecting,
        "call_dialing" to R.string.call_dialing,
        "call_connected" to R.string.call_connected,
        "call_cancelled" to R.string.call_cancelled,
        "call_t30_failed" to R.string.call_t30_failed,
        "call_reason_busy" to R.string.call_reason_busy,
        "call_reason_no_answer" to R.string.call_reason_no_answer,
        "call_reason_number" to R.string.call_reason_number,
        "call_reason_unreachable" to R.string.call_reason_unreachable,
        "call_reason_rejected" to R.string.call_reason_rejected,
        "call_reason_remote_hangup" to R.string.call_reason_remote_hangup,
        "call_reason_protocol" to R.string.call_reason_protocol,
        "call_reason_no_box" to R.string.call_reason_no_box,
        "call_reason_other" to R.string.call_reason_other,
        "call_reason_unknown" to R.string.call_reason_unknown,
        "t30_no_fax" to R.string.t30_no_fax,
        "t30_training" to R.string.t30_training,
        "t30_incompatible" to R.string.t30_incompatible,
        "t30_transmission" to R.string.t30_transmission,
        "t30_dropped" to R.string.t30_dropped,
        "t30_document" to R.string.t30_document,
        "t30_other" to R.string.t30_other,
        "send_pdf_missing" to R.string.send_pdf_missing,
        "send_result_sent" to R.string.send_result_sent,
        "send_result_failed" to R.string.send_result_failed,
        "send_retry_later" to R.string.send_retry_later,
        "send_retry_without_ecm" to R.string.send_retry_without_ecm,
        "send_result_sent_without_ecm" to R.string.send_result_sent_without_ecm,
        "send_result_failed_ecm_hint" to R.string.send_result_failed_ecm_hint,
        // Fehler der Versandvorbereitung
        "send_err_no_pages" to R.string.send_err_no_pages,
        "send_err_tiff" to R.string.send_err_tiff,
        "error_generic" to R.string.error_generic,
        "send_pc_uploading" to R.string.send_pc_uploading,
        "send_pc_queued" to R.string.send_pc_queued,
        "send_pc_sending" to R.string.send_pc_sending,
        "send_pc_sending_start" to R.string.send_pc_sending_start,
        "send_pc_waiting" to R.string.send_pc_waiting,
        "send_pc_waiting_permission" to R.string.send_pc_waiting_permission,
        "send_pc_failed" to R.string.send_pc_failed,
        "send_pc_rejected" to R.string.send_pc_rejected,
        "send_pc_needs_pro" to R.string.send_pc_needs_pro,
        "send_pc_not_paired" to R.string.send_pc_not_paired,
        "send_pc_unknown_job" to R.string.send_pc_unknown_job,
        "send_pc_error" to R.string.send_pc_error,
        "call_sip_registering" to R.string.call_sip_registering,
        "call_sip_ringing" to R.string.call_sip_ringing,
        "call_sip_timeout" to R.string.call_sip_timeout,
        "call_sip_no_answer" to R.string.call_sip_no_answer,
        "call_sip_unavailable" to R.string.call_sip_unavailable,
        "call_sip_bad_number" to R.string.call_sip_bad_number,
        "call_sip_auth" to R.string.call_sip_auth,
        "call_sip_no_codec" to R.string.call_sip_no_codec,
        "call_sip_other" to R.string.call_sip_other,
        "call_sip_not_configured" to R.string.call_sip_not_configured,
    )

    /** Für die Persistenz freigegebene Pluralressourcen. */
    private val PLURALS: Map<String, Int> = mapOf(
        "call_sending" to R.plurals.call_sending,
    )

    /**
     * Reverse lookup from resource id to stored name, used by res and fromError. It covers only
     * STRINGS, so a plural id passed to res fails.
     */
    private val NAMES: Map<Int, String> = STRINGS.entries.associate { (name, id) -> id to name }

    /** Ressource nur für eine Statuszeile anbieten, wenn sie persistiert werden darf. */
    fun res(@StringRes id: Int, vararg args: JobText): JobText =
        JobText.Res(NAMES[id] ?: error("Text $id nicht für Statuszeilen freigegeben"), args.toList())

    /**
     * Nested arguments are encoded recursively by toJson, so the whole tree goes into one string.
     */
    fun encode(text: JobText): String = PREFIX + toJson(text)

    /**
     * Throws like res when id is not listed in STRINGS.
     */
    fun of(@StringRes id: Int, vararg args: JobText): String = encode(res(id, *args))

    /**
     * Never throws: malformed encoded input becomes an empty Str, and anything without the prefix
     * is kept verbatim.
     */
    fun decode(raw: String): JobText =
        if (raw.startsWith(PREFIX)) {
            // JSON errors and the getString, getInt and getLong calls in fromJson that fail on a
            // missing or wrong-typed key are all caught here, and the result is an empty line.
            runCatching { fromJson(JSONObject(raw.removePrefix(PREFIX))) }
                .getOrDefault(JobText.Str(""))
        } else {
            JobText.Str(raw)
        }

    /** Statuszeile für einen Fehler: Box-Code, Nutzertext oder angezeigter Rohtext. */
    fun fromError(context: Context, e: Throwable): JobText {
        // A UserTextException whose resId is not listed falls through to the checks below, ending
        // as raw error text.
        if (e is UserTextException && e.resId in NAMES) {
            // The exception's arguments are stored as values, so Int and Long stay numbers and
            // everything else is frozen as text.
            return JobText.Res(NAMES.getValue(e.resId), e.args.map(::value))
        }
        // Any other info code keeps its number as an argument of call_reason_other.
        if (e is CapiException) {
            return when (e.info) {
                // 0x100B: Box nicht erreichbar
                0x100B, 0 -> res(R.string.call_reason_no_box)
                else -> res(R.string.call_reason_other, JobText.Num(e.info.toLong()))
            }
        }
        // Restfälle: Fehlertext als Rohtext
        return JobText.Str(errorText(context, e))
    }

    /**
     * Only Int and Long become Num. Every other type is stored through toString when the error is
     * recorded.
     */
    private fun value(o: Any): JobText = when (o) {
        is Int -> JobText.Num(o.toLong())
        is Long -> JobText.Num(o)
        else -> JobText.Str(o.toString())
    }

    /**
     * Decodes first, so plain legacy text and broken encodings render without error.
     */
    fun render(context: Context, raw: String): String = render(context, decode(raw))

    /**
     * Res and Plural render their arguments through arg, so a nested Res or Time is resolved to
     * text before formatting.
     */
    fun render(context: Context, text: JobText): String = when (text) {
        is JobText.Str -> text.value
        is JobText.Num -> text.value.toString()
        is JobText.Time -> formatFaxDate(context, text.epochMillis)
        is JobText.Res -> {
            // A stored name that is no longer in STRINGS renders as an empty string instead of
            // failing.
            val id = STRINGS[text.name] ?: return ""
            context.getString(id, *text.args.map { arg(context, it) }.toTypedArray())
        }
        is JobText.Plural -> {
            // Same fallback for plurals. text.quantity picks the plural form, and the arguments
            // fill the format.
            val id = PLURALS[text.name] ?: return ""
            context.resources.getQuantityString(
                id,
                text.quantity,
                *text.args.map { arg(context, it) }.toTypedArray(),
            )
        }
    }

    /**
     * Numbers that fit are passed as Int and others as Long; for example Num(5) becomes 5 and
     * Num(3000000000) stays a Long. Every other kind is rendered to a String first.
     */
    private fun arg(context: Context, text: JobText): Any = when (text) {
        is JobText.Num -> if (text.value in Int.MIN_VALUE..Int.MAX_VALUE) text.value.toInt() else text.value
        else -> render(context, text)
    }

    /**
     * Zahl der gesendeten Seiten, strukturiert aus der kodierten Zeile
     * gelesen statt aus dem gerenderten Text abgeleitet.
     */
    fun sentPages(raw: String): Int? {
        // Decodes rather than parsing text, so it does not depend on the locale.
        val text = decode(raw)
        if (text is JobText.Plural && text.name == "call_sending") {
            // The first argument must be a Num, and a value outside the Int range is truncated by
            // toInt.
            return (text.args.firstOrNull() as? JobText.Num)?.value?.toInt()
        }
        // Plain text, other resources and undecodable lines all yield null.
        return null
    }

    /**
     * Checks only the prefix and does not test whether the rest parses.
     */
    fun isEncoded(raw: String): Boolean = raw.startsWith(PREFIX)

    /**
     * Each kind uses its own single-letter key, which fromJson uses to tell the kinds apart. Res
     * and Plural store their arguments recursively under "a".
     */
    private fun toJson(text: JobText): JSONObject = when (text) {
        is JobText.Res -> JSONObject()
            .put("r", text.name)
            .put("a", JSONArray(text.args.map { toJson(it) }))
        is JobText.Plural -> JSONObject()
            .put("p", text.name)
            .put("q", text.quantity)
            .put("a", JSONArray(text.args.map { toJson(it) }))
        is JobText.Str -> JSONObject().put("s", text.value)
        is JobText.Num -> JSONObject().put("n", text.value)
        is JobText.Time -> JSONObject().put("t", text.epochMillis)
    }

    /**
     * A missing "a" array yields no arguments, and each element is decoded recursively.
     */
    private fun JSONObject.fromJsonArgs(): List<JobText> =
        optJSONArray("a")?.let { a -> List(a.length()) { fromJson(a.getJSONObject(it)) } }
            ?: emptyList()

    /**
     * The keys are checked in this order, so an object with several of them takes the first match.
     * An object with none of them becomes an empty Str.
     */
    private fun fromJson(o: JSONObject): JobText = when {
        o.has("r") -> JobText.Res(o.getString("r"), o.fromJsonArgs())
        // A missing or non-numeric "q" throws here, and decode turns that into an empty line.
        o.has("p") -> JobText.Plural(o.getString("p"), o.getInt("q"), o.fromJsonArgs())
        o.has("n") -> JobText.Num(o.getLong("n"))
        o.has("t") -> JobText.Time(o.getLong("t"))
        else -> JobText.Str(o.optString("s"))
    }
}
