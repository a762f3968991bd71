/*
 * Holds integer codes for a CapiMessage's command byte (offset 4) and subcommand byte (offset 5),
 * which isA compares together.
 */
package com.obbelia.frittenfax.capi

/**
 * CAPI commands and subcommands used by the app.
 */
object CapiCmd {
    const val DISCONNECT   = 0x0004
    const val CONNECT_ACTIVE = 0x0003
    const val CONNECT        = 0x0002
    const val CONNECT_B3     = 0x0082
    const val CONNECT_B3_ACTIVE = 0x0083
    const val DISCONNECT_B3  = 0x0084
    const val DATA_B3        = 0x0086
    // Subcommands
    const val IND            = 0x82
    const val CONF           = 0x81
    const val RESP           = 0x83
    const val REQ            = 0x80
    /**
     * FACILITY has the same value as REQ, so isA tells them apart only by which argument receives
     * it.
     */
    const val FACILITY       = 0x80
    const val INFO           = 0x08
    const val LISTEN         = 0x05
    const val ALERT          = 0x01
    const val REMOTE         = 0x20
}
