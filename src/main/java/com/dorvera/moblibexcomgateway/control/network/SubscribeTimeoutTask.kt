package com.dorvera.moblibexcomgateway.control.network

import com.dorvera.ecghttpoverbt.ECGHttpOverBT
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.ErrorMessages
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.Outcome
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import java.util.TimerTask

/**
 * A timeout task to remove a pending request from the waiting queue
 */
class SubscribeTimeoutTask constructor(
      private val request: ECGHttpOverBT.ECGHttpOverBTRequest,
      private val handler: ResponseManager.WebSocketResponseHandler,
      private val onResult: (ECGResult<Outcome, ECGResponse<*>>) -> Unit
): TimerTask() {
   /**
    * If the run method is called, the request is still waiting.
    * So we remove it from the queue and report a timeout
    */
   override fun run() {
      // Set first, so the handler already reads as timed out before the queue entry is removed and
      // onResult runs.
      handler.requestTimedOut = true

      /**
       * At this point, just remove the request from the waiting queue
       */
      ResponseManager.getToBeActivatedWebSocketQueue().remove(handler.mUUID)
      // Runs on the Timer thread and reports TIMEOUT_ERROR with no response attached.
      onResult(ECGResult(Outcome().apply { this.code = ErrorMessages.TIMEOUT_ERROR.code; this.description = ErrorMessages.TIMEOUT_ERROR.description }))
   }
}
