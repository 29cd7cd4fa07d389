/*
 * Turns a successful response body into a UTF-8 string, such as the HTML page that RequestManager
 * fetches, and passes it to the callback. A failure passes the incoming outcome through as is.
 */
package com.dorvera.moblibexcomgateway.control.network

import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.AssertMessages
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.Outcome
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult

internal class RequestAppUIResponseHandler(
      private val onResult: (ECGResult<Outcome, String>) -> Unit
): (ECGResult<Outcome, ECGResponse<*>>) -> Unit {
   override fun invoke(result: ECGResult<Outcome, ECGResponse<*>>) {
      val statusCode = result.outcome.code

      if (statusCode == AssertMessages.ECG_SUCCESS.code) {
         val response = result.extra
         val body = response?.body
         var data: String? = null
         // A missing body still reports success, with null data.
         if (body != null) {
            data = String(body, Charsets.UTF_8)
         }

         // Prepare and call the onResult callback
         onResult(ECGResult(Outcome(AssertMessages.ECG_SUCCESS), data))
      }
      else {
         // The same Outcome instance is passed on rather than a copy.
         onResult(ECGResult(result.outcome))
      }
   }
}
