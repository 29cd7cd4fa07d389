package com.dorvera.moblibexcomgateway.model

import com.dorvera.moblibexcomgateway.control.network.NetworkManager
import com.dorvera.moblibexcomgateway.control.network.ResponseManager
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import java.util.concurrent.atomic.AtomicReference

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
        // Set by the publish callback (on another thread) or at once for an invalid socket; while
        // it stays null the loop below keeps waiting.
        val received = AtomicReference<ECGResult<ECGConstants.Outcome, Unit>?>(null)
        val innerOnResponseReceived = { result: ECGResult<ECGConstants.Outcome, ECGResponse<*>> ->
            received.set(ECGResult(result.outcome, null))
        }
        if (getSocketID() != -1) {
            NetworkManager.getInstance().publish(this, data, innerOnResponseReceived)
        } else {
            // This branch fails at once with ECG_ERROR (0), without waiting.
            callback(ECGResult(ECGConstants.Outcome()))
            received.set(ECGResult(ECGConstants.Outcome()))
        }
        val startTime = System.currentTimeMillis()
        // Busy-wait until the response arrives or the request timeout expires
        while (System.currentTimeMillis() < startTime + NetworkManager.getInstance().defaultRequestTimeout && received.get() == null) {}
        return if (received.get() != null) {
            received.get()!!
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
