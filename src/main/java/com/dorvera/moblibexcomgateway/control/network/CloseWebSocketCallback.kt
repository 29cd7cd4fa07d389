package com.dorvera.moblibexcomgateway.control.network

import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import java.util.TimerTask

/**
 * A callback to be invoked after receiving the response of closing a websocket.
 *
 * @param task The [CloseWebSocketTimerTask] had been set before sending the request, must be cancelled after
 * receiving the response.
 * @param webSocketToken A [Int] representing the given WebSocket's token.
 */
internal class CloseWebSocketCallback(
    private val task: TimerTask,
    private val webSocketToken: Int
) : (ECGResult<ECGConstants.Outcome, ECGResponse<*>>) -> Unit {

    /**
     * Cleanup runs whatever the outcome, and an error outcome is only logged.
     */
    override fun invoke(result: ECGResult<ECGConstants.Outcome, ECGResponse<*>>) {
        localDebugLog(tag = NetworkManager.TAG, msg = "${result.outcome.code}: ${result.outcome.description}")

        // Cancelling first keeps the timer task from also reporting a timeout. If the task has
        // already run, cancel has no effect.
        task.cancel()

        val webSocketRequestID = ResponseManager.getWebSocketRequestID(webSocketToken)
        if (webSocketRequestID != null) {
            ResponseManager.removeResponseHandler(webSocketRequestID)
        }
        // Runs even when no request ID is mapped to the token.
        ResponseManager.removeActiveWebSocket(webSocketToken)
    }
}
