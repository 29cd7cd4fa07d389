package com.dorvera.moblibexcomgateway.control.network

import com.dorvera.ecghttpoverbt.ECGHttpOverBT
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import java.util.TimerTask

/**
 * A [TimerTask] for network operation.
 *
 * @param request The [ECGHttpOverBT.ECGHttpOverBTRequest] whose timeout is watched.
 * @param handler A [ResponseManager.WebSocketResponseHandler] containing properties for a websocket request.
 * @param callback A callback to be invoked after the time expired, will transmit a timeout error message.
 */
internal class AddPublishServiceTimerTask(
    private val request: ECGHttpOverBT.ECGHttpOverBTRequest,
    private val handler: ResponseManager.WebSocketResponseHandler,
    private val callback: (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit
) : TimerTask() {

    /**
     * Runs on the timer's thread once the delay expires, unless the task was cancelled first.
     */
    override fun run() {
        localDebugLog(
            tag = NetworkManager.TAG,
            msg = "Request ID:[${request.requestIdentifier}] WS_ID:[${request.wsIdentifier}] timed out!!!"
        )
        // The handler is marked as timed out before the timeout result is reported.
        handler.requestTimedOut = true
        // The pending websocket, keyed by the handler's UUID, is dropped from the activation
        // queue.
        ResponseManager.getToBeActivatedWebSocketQueue().remove(handler.mUUID)
        // The result carries only the TIMEOUT_ERROR code and description, with no extra.
        callback(
            ECGResult(
                outcome = ECGConstants.Outcome().apply {
                    code = ECGConstants.ErrorMessages.TIMEOUT_ERROR.code
                    description = ECGConstants.ErrorMessages.TIMEOUT_ERROR.description
                }
            )
        )
    }
}
