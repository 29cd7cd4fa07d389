/*
 * Provides shared state and response parsing for engines that send JSON-RPC requests and receive
 * their answers. Four observable stores hold the latest session error, dealer event, subscription
 * report and the map of jobs by ID, for observers to follow. Subclasses implement
 * performRASRequest and getRASJobs, and they use the protected parse methods to turn a raw
 * response string into typed objects. Each parser reads the id and error code plus a result field,
 * and the org.json getters throw on any missing or mistyped key.
 */
package eu.jalvirix.cup_android.engines

import eu.jalvirix.cup_android.codes.FailureReason
import eu.jalvirix.cup_android.codes.MessageField
import eu.jalvirix.cup_android.codes.RasState
import eu.jalvirix.cup_android.codes.RpcMethod
import eu.jalvirix.cup_android.privacy.DateUtils
import eu.jalvirix.cup_android.privacy.ObservableValue
import eu.jalvirix.cup_android.response.model.BooleanResponse
import eu.jalvirix.cup_android.response.model.DealerInfo
import eu.jalvirix.cup_android.response.model.DealerResponse
import eu.jalvirix.cup_android.response.model.Event
import eu.jalvirix.cup_android.response.model.Job
import eu.jalvirix.cup_android.response.model.JobListResponse
import eu.jalvirix.cup_android.response.model.PairingInfo
import eu.jalvirix.cup_android.response.model.PairingResponse
import eu.jalvirix.cup_android.response.model.RasReportData
import eu.jalvirix.cup_android.response.model.RasStatus
import eu.jalvirix.cup_android.response.model.ResponseError
import eu.jalvirix.cup_android.response.model.SubscriptionResponse
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.Calendar
import java.util.HashMap
import java.util.NoSuchElementException
import java.util.Observer
import timber.log.Timber

typealias KJsonRpcCallback = (ResponseError, String) -> Unit
typealias KBoolCallback = (Boolean) -> Unit

abstract class BaseEngine : BaseModel() {
    val dealerStore = DealerStore()
    val sessionStore = SessionStore()
    val jobStore = JobStore()
    val subscriptionStore = SubscriptionStore()

    class SessionStore : ObservableValue<ResponseError?>()
    class DealerStore : ObservableValue<Event?>()
    class SubscriptionStore : ObservableValue<RasReportData?>()
    /**
     * Starts with an empty map, so value is non-null for updateJob until replaceJobs assigns
     * another map.
     */
    class JobStore : ObservableValue<HashMap<Int, Job>>(hashMapOf<Int, Job>()) {

        @Synchronized
        fun updateJob(
                jobId: Int,
                progress: Int,
                report: String
        ) {
            // An unknown jobId leaves job null, so nothing is updated, but observers are still
            // notified with the unchanged map.
            val job = value!![jobId]
            job?.updateProgress(progress, report)
            // As with java.util.Observable, notifyObservers reaches no one unless setChanged was
            // called first.
            setChanged()
            notifyObservers(value)
        }

        @Synchronized
        fun replaceJobs(
                jobs: HashMap<Int, Job>
        ) {
            // @Synchronized on both methods keeps a replacement of the map from interleaving with
            // an in-place progress update on the same store.
            value = jobs
        }

        // A new observer gets the current job map at once instead of waiting for the next change.
        override fun addObserver(observer: Observer?) {
            super.addObserver(observer)
            observer?.update(this, value)
        }
    }

    abstract fun performRASRequest(
            scope: CoroutineScope,
            method: RpcMethod,
            payload: Any? = null,
            callback: KJsonRpcCallback
    )

    abstract fun getRASJobs(
            scope: CoroutineScope,
            callback: KBoolCallback? = null
    )

    private fun parseDealer(json: JSONObject): DealerInfo =
            DealerInfo(
                    dealerName = json.getString(MessageField.DEALER_NAME.value)
            )

    private fun parsePairing(json: JSONObject): PairingInfo =
            PairingInfo(
                    code = json.getString(MessageField.PAIRING_CODE.value),
                    codeTimeout = json.getInt(MessageField.PAIRING_TIMEOUT.value)
            )

    /**
     * Expects id and error code at the top level and a result object carrying the pairing code
     * string and an integer timeout; a result with no timeout makes getInt throw.
     */
    protected fun parsePairingResponse(json: String): PairingResponse {
        val message = JSONObject(json)
        val id = message.getInt(MessageField.ID.value)
        val error = message.getInt(MessageField.ERROR_CODE.value)
        val payload = message.getJSONObject(MessageField.RESULT.value)
        return PairingResponse(
                id = id,
                errorCode = error,
                result = this.parsePairing(payload)
        )
    }

    protected fun parseSubscriptionResponse(json: String): SubscriptionResponse {
        val message = JSONObject(json)
        val id = message.getInt(MessageField.ID.value)
        val error = message.getInt(MessageField.ERROR_CODE.value)
        val payload = message.getJSONObject(MessageField.RESULT.value)
        // Only the state string is taken from the result object; any other result fields are
        // ignored.
        val state = payload.getString(MessageField.SUBSCRIPTION_STATE.value)
        return SubscriptionResponse(
                id = id,
                errorCode = error,
                state = state
        )
    }

    protected fun parseDealerResponse(json: String): DealerResponse {
        val message = JSONObject(json)
        val id = message.getInt(MessageField.ID.value)
        val error = message.getInt(MessageField.ERROR_CODE.value)
        val payload = message.getJSONObject(MessageField.RESULT.value)
        return DealerResponse(
                id = id,
                errorCode = error,
                result = this.parseDealer(payload)
        )
    }


    protected fun parseSessionStatus(json: JSONObject): RasStatus {

        // Status and change reason are read as wire strings and mapped to enums, and the RTE
        // connection flag must be present as a boolean.
        val state =
                RasState.fromWireName(json.getString(MessageField.STATUS.value))
        val reason =
                FailureReason.fromWireName(json.getString(MessageField.STATUS_CHANGED_REASON.value))

        val connected = json.getBoolean(MessageField.RTE_CONNECTED.value)

        // Missing dates fall back to the current time
        val currentSessionDate = when (
            json.optString(MessageField.CURRENT_SESSION_DATE.value, "")
        ) {
            "" -> Calendar.getInstance().time
            else -> DateUtils.parseDate(
                    json.getString(MessageField.CURRENT_SESSION_DATE.value),
                    DateUtils.DateFormatPattern.ISO_SECONDS
            )
        }

        // Follows the same rule as the current-session date, so a status that carries only the
        // current date gets a start date equal to the time of parsing.
        val startSessionDate = when (
            json.optString(MessageField.START_SESSION_DATE.value, "")
        ) {
            "" -> Calendar.getInstance().time
            else -> DateUtils.parseDate(
                    json.getString(MessageField.START_SESSION_DATE.value),
                    DateUtils.DateFormatPattern.ISO_SECONDS
            )
        }

        return RasStatus(
                status = state,
                statusChangedReason = reason,
                rteConnected = connected,
                currentRasSessionDate = currentSessionDate,
                startRasSessionDate = startSessionDate
        )
    }

    /**
     * Builds a map keyed by jobID from the result array; a later entry with the same jobID
     * replaces an earlier one.
     */
    protected fun parseJobsResponse(json: String): JobListResponse {
        val message = JSONObject(json)
        val jobs = hashMapOf<Int, Job>()
        val rawJobs = message.getJSONArray(MessageField.RESULT.value)
        for (i in 0 until rawJobs.length()) {
            // Jobs that cannot be parsed are logged and skipped
            val job = try {
                // Only NoSuchElementException is caught here; an entry that is not a JSONObject
                // fails the cast and ends the whole parse.
                Job(rawJobs[i] as JSONObject, true)
            } catch (e: NoSuchElementException) {
                Timber.e("Error parsing job: ${rawJobs[i]}")
                Timber.d(e)
                continue
            }
            jobs[job.jobID] = job
        }
        // Id and error code are read only after the jobs are parsed, so a message without them
        // throws and the parsed jobs are not returned.
        val id = message.getInt(MessageField.ID.value)
        val error = message.getInt(MessageField.ERROR_CODE.value)

        return JobListResponse(
                id = id,
                errorCode = error,
                result = jobs
        )
    }

    /**
     * Unlike the other parsers, this one reads result as a plain boolean rather than as an object.
     */
    protected fun parseBooleanResponse(json: String): BooleanResponse {
        val message = JSONObject(json)
        return BooleanResponse(
                message.getInt(MessageField.ID.value),
                message.getInt(MessageField.ERROR_CODE.value),
                message.getBoolean(MessageField.RESULT.value)
        )
    }



}
