/*
 * Runs when a websocket close request gets no reply in time. If the token still maps to a request
 * ID with a registered handler, that handler is unregistered and then given a timeout outcome.
 */
package com.dorvera.moblibexcomgateway.control.network

import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import java.util.TimerTask

/**
 * A [TimerTask] for closing a websocket after the request timed out.
 *
 * @param webSocketToken A [Int] representing the given WebSocket's token.
 */
internal class CloseWebSocketTimerTask(
    private val webSocketToken: Int
) : TimerTask() {

    override fun run() {
        val webSocketRequestID = ResponseManager.getWebSocketRequestID(webSocketToken)
        if (webSocketRequestID != null) {
            val responseHandler = ResponseManager.getResponseHandler(webSocketRequestID)
            if (responseHandler != null) {
                localDebugLog(tag = NetworkManager.TAG, msg = "Request ID:[$webSocketRequestID] timed out!!!")
                // The handler is removed before it is invoked.
                ResponseManager.removeResponseHandler(webSocketRequestID)
                responseHandler.handle(
                    ECGResult(
                        outcome = ECGConstants.Outcome().apply {
                            code = ECGConstants.ErrorMessages.TIMEOUT_ERROR.code
                            description = ECGConstants.ErrorMessages.TIMEOUT_ERROR.description
                        }
                    )
                )
            }
        }
        // Runs even when no request ID or handler was found, so the token's active entry is always
        // dropped.
        ResponseManager.removeActiveWebSocket(webSocketToken)
    }
}
