/*
 * Returns the loopback address for any non-blank ID, and an empty string otherwise.
 */
package com.dorvera.moblibexcomgateway.control.database

object DatabaseManager {

    fun getPCMAddress(ID: String): String {
        var pcmAddress = ""
        // Whitespace-only IDs count as blank, so " " also gets the empty default.
        if (!ID.isBlank()) {
            pcmAddress = "127.0.0.1"
        }
        return pcmAddress
    }
}
