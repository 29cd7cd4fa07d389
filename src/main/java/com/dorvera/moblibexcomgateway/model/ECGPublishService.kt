package com.dorvera.moblibexcomgateway.model

import com.dorvera.moblibexcomgateway.control.network.NetworkManager
import com.dorvera.moblibexcomgateway.control.network.ResponseManager
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult

class ECGPublishService internal constructor(
        internal val socketToken: String,
        internal val callback: (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit,
        internal val serviceName: String,
) {
    /**
     * Send calls on one instance run one at a time, each blocking its caller for up to
     * defaultRequestTimeout.
     */
    @Synchronized
    fun send(data: ByteArray): ECGResult<ECGConstants.Outcome, Unit> {
        // Set only by the publish callback; while it stays null the loop below keeps waiting.
        var received: ECGResult<ECGConstants.Outcome, Unit>? = null
        val innerOnResponseReceived = { result: ECGResult<ECGConstants.Outcome, ECGResponse<*>> ->
            received = ECGResult(result.outcome, null)
        }
        if (getSocketID() != -1) {
            NetworkManager.getInstance().publish(this, data, innerOnResponseReceived)
        } else {
            // This branch never sets received, so after the full wait send returns TIMEOUT_ERROR.
            callback(ECGResult(ECGConstants.Outcome()))
        }
        val startTime = System.currentTimeMillis()
        // Busy-wait until the response arrives or the request timeout expires
        while (System.currentTimeMillis() < startTime + NetworkManager.getInstance().defaultRequestTimeout && received == null) {}
        return if (received != null) {
            // received is a local captured by a lambda, so it cannot be smart-cast and needs !!.
            received!!
        } else {
            // Starts as ECG_ERROR (0) and is then overwritten with TIMEOUT_ERROR (-8).
            val outcome = ECGConstants.Outcome()
            outcome.code = ECGConstants.ErrorMessages.TIMEOUT_ERROR.code
            outcome.description = ECGConstants.ErrorMessages.TIMEOUT_ERROR.description
            ECGResult(outcome)
        }
    }

    internal fun getSocketID(): Int {
        // An unknown token maps to 0, not null.
        return ResponseManager.getWebSocketID(socketToken)?: 0
    }
}
