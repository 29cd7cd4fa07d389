/*
 * Turns a raw gateway response into a map of application records keyed by application id and hands
 * it to the caller's callback. On a success code, the body bytes are decoded in two layers: first
 * as a protobuf Any that wraps an ECGGenericBody, then the generic body's own bytes as an
 * ECGApplicationList. Each list entry's protocol status is then mapped to the model status. Any
 * other code is passed on as a new Outcome holding the same code and description, with no data.
 */
package com.dorvera.moblibexcomgateway.control.network

import com.google.protobuf.Any
import com.dorvera.ecghttpoverbt.ECGHttpOverBT
import com.dorvera.ecgpcmstatus.ECGPcmStatus
import com.dorvera.ecgpcmstatus.ECGPcmStatus.ECGApplicationStatus
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.AssertMessages
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.Outcome
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import com.dorvera.moblibexcomgateway.model.ECGPcmApplication
import com.dorvera.moblibexcomgateway.model.ECGPcmApplication.ECGPcmApplicationStatus

/**
 * The handler is itself the function type the network layer calls with the raw result, and it
 * forwards the converted result to onResult.
 */
internal class ApplicationListResponseHandler(
      private val onResult: (ECGResult<Outcome, Map<String, ECGPcmApplication>>) -> Unit
): (ECGResult<Outcome, ECGResponse<*>>) -> Unit {
   override fun invoke(result: ECGResult<Outcome, ECGResponse<*>>) {
      // Only the code is compared, so a success description that differs from ECG_SUCCESS's still
      // takes the success branch.
      val statusCode = result.outcome.code

      if (statusCode == AssertMessages.ECG_SUCCESS.code) {
         val response = result.extra
         // unpack checks the packed type URL and throws if the Any holds a message other than
         // ECGGenericBody.
         val rawData: ECGHttpOverBT.ECGGenericBody =
               Any.parseFrom(response?.body).unpack(ECGHttpOverBT.ECGGenericBody::class.java)

         // The generic body carries the serialized application list as bytes, so it needs a second
         // parse.
         val list: ECGPcmStatus.ECGApplicationList = rawData.body.toByteArray().let {
            ECGPcmStatus.ECGApplicationList.parseFrom(it)
         }

         val apps: Map<String, ECGPcmApplication> = list.listMap.let {
            val map: HashMap<String, ECGPcmApplication> = HashMap()

            for ((appId, appValue) in it) {
               // Any status not listed, including one this mapping does not know, falls to unknown
               // rather than failing the whole list.
               val status = when (appValue.status) {
                  null -> ECGPcmApplicationStatus.unknown
                  ECGApplicationStatus.UNKNOWN ->  ECGPcmApplicationStatus.unknown
                  ECGApplicationStatus.RUNNING -> ECGPcmApplicationStatus.running
                  ECGApplicationStatus.NOT_RUNNING -> ECGPcmApplicationStatus.notRunning
                  ECGApplicationStatus.WAKEUPS_CONFIGURATION -> ECGPcmApplicationStatus.wakeupsConfiguration
                  ECGApplicationStatus.VERIFING_CONSISTENCY -> ECGPcmApplicationStatus.verifingConsistency
                  ECGApplicationStatus.SHUTDOWN_STARTING -> ECGPcmApplicationStatus.shutdownStarting
                  ECGApplicationStatus.SHUTDOWN_ABORTED -> ECGPcmApplicationStatus.shutdownAborted
                  ECGApplicationStatus.SHUTDOWN_POSTPONE -> ECGPcmApplicationStatus.shutdownPostpone
                  else -> ECGPcmApplicationStatus.unknown
               }

               // Map keys come from a map, so no entry is overwritten, and apps that are not
               // installed are kept, unlike in the single-application handler.
               map[appId] =
                     ECGPcmApplication(
                           appValue.pathName,
                           appValue.idName,
                           appValue.isInstalled,
                           status,
                           appValue.version
                     )
            }

            return@let map
         }

         onResult(ECGResult(Outcome(AssertMessages.ECG_SUCCESS), apps))
      }
      else {
         // extra stays unset on this path, so callers get the outcome only.
         onResult(ECGResult(Outcome().apply { this.code = result.outcome.code; this.description = result.outcome.description }))
      }
   }
}
