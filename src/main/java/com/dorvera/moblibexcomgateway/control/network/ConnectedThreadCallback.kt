/*
 * Passes byte arrays carried by Handler messages to ResponseManager for packet processing.
 */
package com.dorvera.moblibexcomgateway.control.network

import android.os.Handler
import android.os.Message

internal object ConnectedThreadCallback: Handler.Callback {

    override fun handleMessage(msg: Message): Boolean {
        // Senders must put a non-null ByteArray in obj, or this cast throws.
        val data = msg.obj as ByteArray
        // Returning true stops the Handler's own handleMessage from also running.
        return ResponseManager.processReceivedPacket(data)
    }
}
