/*
 * Holds a RasState, the FailureReason recorded for it, the rteConnected flag, and current and
 * start session dates.
 */
package eu.jalvirix.cup_android.response.model

import eu.jalvirix.cup_android.codes.FailureReason
import eu.jalvirix.cup_android.codes.RasState
import java.util.Date

data class RasStatus(val status: RasState,
                     val statusChangedReason: FailureReason,
                     val rteConnected: Boolean,
                     val currentRasSessionDate: Date,
                     val startRasSessionDate: Date)
