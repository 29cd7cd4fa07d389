/*
 * Decodes the status of a single application from a gateway response and reports it as one
 * ECGPcmApplication. It uses the same two-layer decode as the list handler: an Any wrapping an
 * ECGGenericBody whose bytes hold one ECGApplication. An application that is not installed is
 * reported as APP_NOT_FOUND_ERROR instead of as data. A non-success code is forwarded with its
 * code and description.
 */
package com.dorvera.moblibexcomgateway.control.network

import com.google.protobuf.Any
import com.dorvera.ecghttpoverbt.ECGHttpOverBT
import com.dorvera.ecgpcmstatus.ECGPcmStatus
import com.dorvera.ecgpcmstatus.ECGPcmStatus.ECGApplicationStatus
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.AssertMessages
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.ErrorMessages
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.Outcome
import com.dorvera.moblibexcomgateway.interfaces.ECGResponse
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import com.dorvera.moblibexcomgateway.model.ECGPcmApplication
import com.dorvera.moblibexcomgateway.model.ECGPcmApplication.ECGPcmApplicationStatus

internal class CurrentApplicationStatusResponseHandler(
      private val onResult: (ECGResult<Outcome, ECGPcmApplication>) -> Unit
): (ECGResult<Outcome, ECGResponse<*>>) -> Unit {
   override fun invoke(result: ECGResult<Outcome, ECGResponse<*>>) {
      if (result.outcome.code == AssertMessages.ECG_SUCCESS.code) {
         val response: ECGResponse<*>? = result.extra

         val rawData: ECGHttpOverBT.ECGGenericBody =
               Any.parseFrom(response?.body)
                     .unpack(ECGHttpOverBT.ECGGenericBody::class.java)

         // The inner bytes are one ECGApplication, not a list.
         val pcmApp: ECGPcmStatus.ECGApplication = rawData.body.toByteArray().let {
            ECGPcmStatus.ECGApplication.parseFrom(it)
         }

         // If isInstalled is false, the other fields are not used and the caller gets an error
         // with no data.
         if (pcmApp.isInstalled) {
            // The mapping is the same as in the list handler, so a new status must be added to
            // both places.
            val status = when (pcmApp.status) {
               null -> ECGPcmApplicationStatus.unknown
               ECGApplicationStatus.UNKNOWN -> ECGPcmApplicationStatus.unknown
               ECGApplicationStatus.RUNNING -> ECGPcmApplicationStatus.running
               ECGApplicationStatus.NOT_RUNNING -> ECGPcmApplicationStatus.notRunning
               ECGApplicationStatus.WAKEUPS_CONFIGURATION -> ECGPcmApplicationStatus.wakeupsConfiguration
               ECGApplicationStatus.VERIFING_CONSISTENCY -> ECGPcmApplicationStatus.verifingConsistency
               ECGApplicationStatus.SHUTDOWN_STARTING -> ECGPcmApplicationStatus.shutdownStarting
               ECGApplicationStatus.SHUTDOWN_ABORTED -> ECGPcmApplicationStatus.shutdownAborted
               ECGApplicationStatus.SHUTDOWN_POSTPONE -> ECGPcmApplicationStatus.shutdownPostpone
               else -> ECGPcmApplicationStatus.unknown
            }

            val app =
                  ECGPcmApplication(pcmApp.pathName, pcmApp.idName, pcmApp.isInstalled, status, pcmApp.version)

            onResult(ECGResult(Outcome(AssertMessages.ECG_SUCCESS), app))
         } else {
            // APP_NOT_FOUND_ERROR's code and description are copied into a new Outcome.
            onResult(ECGResult(Outcome().apply { this.code = ErrorMessages.APP_NOT_FOUND_ERROR.code; this.description = ErrorMessages.APP_NOT_FOUND_ERROR.description }))
         }
      } else {
         // The failure path copies the code and description instead of passing on the original
         // Outcome.
         onResult(ECGResult(Outcome().apply { this.code = result.outcome.code; this.description = result.outcome.description }))
      }
   }
}
