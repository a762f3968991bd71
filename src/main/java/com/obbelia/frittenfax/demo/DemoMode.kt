/*
 * Supplies fixed sample data for the demo account, chosen purely by the host string of the
 * credentials. Probe, phonebook and calls build the same values on every call and contact no box.
 */
package com.obbelia.frittenfax.demo

import com.obbelia.frittenfax.R
import com.obbelia.frittenfax.capi.CapiProbeResult
import com.obbelia.frittenfax.fritzbox.BoxContact
import com.obbelia.frittenfax.fritzbox.CallEntry
import com.obbelia.frittenfax.fritzbox.FritzCredentials

/**
 * Demo-Zugang: als Box-Adresse "demo" eingegeben, läuft die App ohne echte FRITZ!Box mit
 * Beispieldaten (Anrufliste, Telefonbuch, Box-Prüfung).
 */
object DemoMode {
    private const val HOST = "demo"

    /** "demo", auch mit http(s):// davor oder / dahinter. */
    fun isDemoHost(host: String): Boolean =
        host.trim().substringAfter("://").trimEnd('/').equals(HOST, ignoreCase = true)

    fun isDemo(creds: FritzCredentials): Boolean = isDemoHost(creds.host)

    /** Die Box-Prüfung des Demo-Zugangs gelingt immer (Anwendung 1, Controller 5). */
    fun probe(): CapiProbeResult = CapiProbeResult(true, R.string.capi_probe_ok, listOf(1, 5))

    /**
     * One name appears with two different numbers, and every number used in calls() also appears
     * in this list.
     */
    fun phonebook(): List<BoxContact> = listOf(
        BoxContact("Anwaltskanzlei Berger", "030 1234560", "fax_work", true),
        BoxContact("Anwaltskanzlei Berger", "030 1234567", "work", false),
        BoxContact("Hausarztpraxis Dr. Kaya", "040 9876543", "fax_work", true),
        BoxContact("Steuerbüro Lindner", "089 5550123", "fax_work", true),
        BoxContact("Maria Schulz", "0171 2345678", "mobile", false),
    )

    fun calls(): List<CallEntry> = listOf(
        CallEntry("1", CallEntry.Type.INCOMING, "Hausarztpraxis Dr. Kaya", "040 9876543", "Faxempfang", "17.12.26 09:12", "0:01"),
        CallEntry("2", CallEntry.Type.OUTGOING, "Steuerbüro Lindner", "089 5550123", "FrittenFax", "16.12.26 15:40", "0:02"),
        CallEntry("3", CallEntry.Type.MISSED, "Maria Schulz", "0171 2345678", "Telefon", "16.12.26 11:05", "0:00"),
        CallEntry("4", CallEntry.Type.INCOMING, "Anwaltskanzlei Berger", "030 1234567", "Telefon", "15.12.26 10:30", "0:07"),
    )
}
