/*
 * Sends requests to the RAS service and listens for its pushed events, both through MpmNetwork.
 * One-shot JSON-RPC calls go out as HTTP POSTs on the requests channel. A long-lived subscription
 * on the events channel delivers pushed events. Every request helper goes through
 * performRASRequest, writes the resulting error into sessionStore, and gives a parsed response to
 * its caller only on success. Pushed events are decoded by name and routed into dealerStore,
 * jobStore and subscriptionStore, and a change in the running-job list triggers a fresh merge of
 * recent and running jobs. subscriptionId links registerForRASEvents, unregisterForRASEvents and
 * onViewModelCleared: it is non-empty while this engine holds a subscription.
 */
package eu.jalvirix.cup_android.engines

import androidx.lifecycle.ViewModel
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants.AssertMessages.ECG_SUCCESS
import eu.jalvirix.cup_android.codes.ChannelType
import eu.jalvirix.cup_android.codes.EventCategory
import eu.jalvirix.cup_android.codes.EventType
import eu.jalvirix.cup_android.codes.MessageField as JsonKeys
import eu.jalvirix.cup_android.codes.JsonRpcField
import eu.jalvirix.cup_android.codes.RasActivity
import eu.jalvirix.cup_android.codes.RpcMethod
import eu.jalvirix.cup_android.codes.SessionStatus
import eu.jalvirix.cup_android.codes.Severity
import eu.jalvirix.cup_android.middlewares.MpmNetwork
import eu.jalvirix.cup_android.response.model.BooleanResponse
import eu.jalvirix.cup_android.response.model.DealerResponse
import eu.jalvirix.cup_android.response.model.Event
import eu.jalvirix.cup_android.response.model.Job
import eu.jalvirix.cup_android.response.model.JobListResponse
import eu.jalvirix.cup_android.response.model.PairingResponse
import eu.jalvirix.cup_android.response.model.RasReportData
import eu.jalvirix.cup_android.response.model.ResponseError
import eu.jalvirix.cup_android.response.model.SubscriptionResponse
import timber.log.Timber
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.NoSuchElementException
import java.util.Random

object RasEngine : BaseEngine() {

    /**
     * Holds the id returned by MpmNetwork.performSubscription. An empty string means no
     * subscription is held; registerForRASEvents checks this before subscribing again, and
     * unregisterForRASEvents restores it.
     */
    private var subscriptionId = ""
    /**
     * Sent unchanged with every RPC request and with the event subscription, declaring JSON bodies
     * in UTF-8.
     */
    private val headers = arrayOf(
        "Accept" to "application/json",
        "Content-Type" to "application/json",
        "Accept-Charset" to "utf-8")

    init {
        // Runs once, when the object is first accessed, since a Kotlin object is initialised
        // lazily.
        Timber.d("__INIT___")
    }

    override fun performRASRequest(scope: CoroutineScope, type: RpcMethod, param: Any?, completion: KJsonRpcCallback) {
        // Builds a JSON-RPC envelope with the method name, a request id and params. A null param
        // becomes an empty JSONArray, so the params key is always present; restartJob passes a
        // bare Int here instead.
        val json = JSONObject()
        json.apply {
            put(JsonRpcField.METHOD.value, type.value)
            // The id is random in the range 0 to 9998.
            put(JsonRpcField.ID.value, Random().nextInt(9999))
            put(JsonRpcField.PARAMS.value, param ?: JSONArray())
        }

        // Posts the envelope to the "ras" target on the requests channel within the caller's
        // scope. completion runs from MpmNetwork's callback, not before this method returns, so
        // callers must not expect the result to be ready when it returns.
        MpmNetwork.performHttpRequest(
            ChannelType.REQUESTS.value,
            MpmNetwork.HttpMethod.POST,
            headers,
            json,
            "ras",
            scope
        ) { error, data ->
            // A timeout is only logged; the received data is still passed on as a successful response.
            // Any other failure is reported as GENERAL_ERROR.
            if (error == MpmNetwork.ErrorCode.TIME_OUT.code) Timber.e("RAS http request has received timeout, we'll ignoring it.")

            // The body is decoded as UTF-8 whatever the error, so on GENERAL_ERROR the caller
            // still receives the returned text; every request helper below skips parsing it in
            // that case.
            completion(if (error == ECG_SUCCESS.code || error == MpmNetwork.ErrorCode.TIME_OUT.code) ResponseError.NONE else ResponseError.GENERAL_ERROR, data.toString(Charsets.UTF_8))
        }
    }

    fun unregisterForRASEvents() {
        Timber.d("unregisterForRASEvents")
        // Unsubscribes by the stored id, then clears it so the next registerForRASEvents is not
        // rejected as already open.
        MpmNetwork.unsubscribeAll(arrayListOf(subscriptionId))
        subscriptionId = ""
    }

    fun registerForRASEvents(scope: CoroutineScope) {
        // A non-empty id means a subscription already exists. Instead of subscribing twice, the
        // call reports SOCKET_ALREADY_OPEN through sessionStore and returns.
        if (subscriptionId.isNotEmpty()) {
            Timber.d("registerForRASEvents: token isNotEmpty")
            sessionStore.value = ResponseError.SOCKET_ALREADY_OPEN
            return
        } else {
            Timber.d("performing subscription")
        }

        // performSubscription takes two callbacks: the first receives each pushed message, the
        // second receives failures. Its return value becomes the id used later for unsubscribing.
        subscriptionId = MpmNetwork.performSubscription(
            "ras",
            ChannelType.EVENTS.value,
            headers,
            scope,
            { isSuccess: Boolean, messageByteArray: ByteArray ->

                if (sessionStore.value == ResponseError.RETRYING) {
                    // Any call of the message callback, successful or not, clears a RETRYING state
                    // set by the error callback back to NONE before the body is inspected.
                    sessionStore.value = ResponseError.NONE
                }

                val body = messageByteArray.toString(Charsets.UTF_8)
                // Only non-empty messages of a successful result are parsed. Empty ones only serve
                // to clear the retry state above.
                if (isSuccess && body.isNotEmpty()) {
                    val json = try {
                        JSONObject(body)
                    } catch (e: JSONException) {
                        Timber.d(e, "Exception parsing JSON: $body")
                        sessionStore.value = ResponseError.PARSING_RESPONSE
                        // Ends handling of this one message only; the subscription stays open for
                        // later messages.
                        return@performSubscription Unit
                    }

                    var eventType: EventType? = null
                    try {
                        // An unrecognised name that makes fromWireName throw
                        // NoSuchElementException leaves eventType null, and the when below then
                        // falls to its else branch.
                        eventType = EventType.fromWireName(json.getString(JsonKeys.NAME.value))
                    } catch (e: NoSuchElementException) {
                        Timber.d(e)
                    }

                    Timber.d("New event occurred: ${eventType?.name ?: "<null>"}")

                    // The branches compare wire names rather than enum values; a null eventType
                    // gives a null subject that matches none of them.
                    when (eventType?.wireName) {
                        EventType.CONNECTION_STATUS_CHANGED.wireName -> {
                            // The whole message is rebuilt into an Event, with DATA parsed by
                            // parseSessionStatus. If any part fails to map with
                            // NoSuchElementException, dealerStore is set to null instead.
                            dealerStore.value = try {

                                // subscriptionStore is cleared only after the Event was built, so
                                // a failed parse leaves the last report in place.
                                json.run {
                                    Event(
                                        EventCategory.fromWireName(getString(JsonKeys.TYPE.value)),
                                        EventType.fromWireName(getString(JsonKeys.NAME.value)),
                                        parseSessionStatus(getJSONObject(JsonKeys.DATA.value))
                                    )
                                }.also {
                                    subscriptionStore.value = null // reset subscriptionStore
                                }
                            } catch (e: NoSuchElementException) {
                                Timber.e("Error parsing event: $json")
                                Timber.d(e)
                                null
                            }
                        }
                        EventType.JOB_INFO_CHANGED.wireName -> {
                            with(json.getJSONObject(JsonKeys.DATA.value)) {
                                // Passes the job id, progress and report activity text from DATA
                                // to jobStore.updateJob.
                                jobStore.updateJob(
                                    getInt(JsonKeys.JOB_ID.value),
                                    getInt(JsonKeys.PROGRESS.value),
                                    getString(JsonKeys.REPORT_ACTIVITY.value)
                                )
                            }
                        }
                        EventType.RUNNING_JOBS_LIST_CHANGED.wireName -> {
                            // The event itself carries no job data here, so the full list is
                            // reloaded through getRASJobs with no callback.
                            getRASJobs(scope)
                        }
                        EventType.REPORT_ACTIVITY_CHANGED.wireName -> {
                            json.getJSONObject(JsonKeys.DATA.value).run {
                                // The latest report replaces any earlier one in subscriptionStore;
                                // a later CONNECTION_STATUS_CHANGED event clears it again.
                                subscriptionStore.value =
                                    RasReportData(
                                        RasActivity.fromWireName(getString(JsonKeys.ACTIVITY_ID.value)),
                                        Severity.fromWireName(getString(JsonKeys.ACTIVITY_SEVERITY.value)),
                                        getString(JsonKeys.ACTIVITY_EXTRA.value)
                                    )
                            }
                        }
                        else -> Timber.w("Event non currently handled or null")
                    }
                }
            },
            { errorCode: Int, _: String ->
                sessionStore.value =
                    if (errorCode == MpmNetwork.ErrorCode.RETRYING.code) {
                        // RETRYING is recorded so the message callback can reset it to NONE once
                        // messages arrive again; every other error code becomes GENERAL_ERROR.
                        ResponseError.RETRYING
                    } else {
                        ResponseError.GENERAL_ERROR
                    }
            }
        )
        Timber.d("subscriptionId: $subscriptionId")
    }

    fun initRte(scope: CoroutineScope, resolve: (BooleanResponse) -> Unit) {
        // The same pattern runs through the request helpers below. The error always goes to
        // sessionStore first, and the response is parsed only when the error is NONE. A
        // JSONException is only logged, so resolve is then never called. A timeout arrives as
        // NONE, so an unparseable body after a timeout also ends on this path.
        performRASRequest(scope, RpcMethod.INIT_RTE) { error, response ->
            sessionStore.value = error

            if (error == ResponseError.NONE) {
                try {
                    resolve(parseBooleanResponse(response))
                } catch (e: JSONException) {
                    Timber.d(e, "initRTE: ${e.message}")
                }
            }
        }
    }

    fun getDealerInfo(scope: CoroutineScope, resolve: (DealerResponse) -> Unit) {
        // Resolves with parseDealerResponse's result; on a failed request or bad JSON the caller
        // gets no callback and must rely on sessionStore.
        performRASRequest(scope, RpcMethod.GET_DEALER_INFO) { error, response ->
            sessionStore.value = error

            if (error == ResponseError.NONE) {
                try {
                    resolve(parseDealerResponse(response))
                } catch (e: JSONException) {
                    Timber.d(e, "getRASDealerInfo: ${e.message}")
                }
            }
        }
    }

    fun requestAccessCode(scope: CoroutineScope, resolve: (PairingResponse) -> Unit) {
        // Resolves with a PairingResponse parsed from the reply, under the same
        // no-callback-on-failure rule.
        performRASRequest(scope, RpcMethod.REQUEST_ACCESS_CODE) { error, response ->
            sessionStore.value = error

            if (error == ResponseError.NONE) {
                try {
                    resolve(parsePairingResponse(response))
                } catch (e: JSONException) {
                    Timber.d(e, "getRASAccessCode: ${e.message}")
                }
            }
        }
    }

    fun startRequestAccessCode(scope: CoroutineScope, resolve: (BooleanResponse) -> Unit) {
        // Same flow as initRte, resolving with a BooleanResponse.
        performRASRequest(scope, RpcMethod.START_REQUEST_ACCESS_CODE) { error, response ->
            sessionStore.value = error

            if (error == ResponseError.NONE) {
                try {
                    resolve(parseBooleanResponse(response))
                } catch (e: JSONException) {
                    Timber.d(e, "startRASRequest: ${e.message}")
                }
            }
        }
    }

    fun acceptDealerConnection(scope: CoroutineScope, resolve: (BooleanResponse) -> Unit) {
        // Same flow as initRte, resolving with a BooleanResponse.
        performRASRequest(scope, RpcMethod.ACCEPT_DEALER_CONNECTION) { error, response ->
            sessionStore.value = error

            if (error == ResponseError.NONE) {
                try {
                    resolve(parseBooleanResponse(response))
                } catch (e: JSONException) {
                    Timber.d(e, "acceptRASDealer: ${e.message}")
                }
            }
        }
    }

    fun refuseDealerConnection(scope: CoroutineScope, resolve: (BooleanResponse) -> Unit) {
        // Same flow as initRte, resolving with a BooleanResponse.
        performRASRequest(scope, RpcMethod.REFUSE_DEALER_CONNECTION) { error, response ->
            sessionStore.value = error

            if (error == ResponseError.NONE) {
                try {
                    resolve(parseBooleanResponse(response))
                } catch (e: JSONException) {
                    Timber.d(e, "refuseRASDealer: ${e.message}")
                }
            }
        }
    }

    fun disconnect(scope: CoroutineScope, resolve: (BooleanResponse) -> Unit) {
        performRASRequest(scope, RpcMethod.DISCONNECT) { error, response ->
            sessionStore.value = error

            if (error == ResponseError.NONE) {
                try {
                    resolve(parseBooleanResponse(response))
                } catch (e: JSONException) {
                    Timber.d(e, "closeRASRequest: ${e.message}")
                    // Unlike the other requests, disconnect always answers its caller: a reply
                    // that cannot be parsed, or a failed request, resolves with a false response.
                    resolve(BooleanResponse(-1, -1, false))
                }
            } else {
                resolve(BooleanResponse(-1, -1, false))
            }
        }
    }

    fun getSubscriptionSummary(scope: CoroutineScope, resolve: (SubscriptionResponse) -> Unit) {
        // Resolves with a SubscriptionResponse; errors surface only through sessionStore.
        performRASRequest(scope, RpcMethod.GET_SUBSCRIPTION_SUMMARY) { error, response ->
            sessionStore.value = error

            if (error == ResponseError.NONE) {
                try {
                    resolve(parseSubscriptionResponse(response))
                } catch (e: JSONException) {
                    Timber.d(e, "getSubscriptionSummary: ${e.message}")
                }
            }
        }
    }

    fun restartJob(scope: CoroutineScope, jobId: Int) {
        // The jobId Int becomes the params value directly, and the completion ignores both error
        // and reply. The caller learns nothing of the outcome, and sessionStore is not written.
        performRASRequest(scope, RpcMethod.RESTART_JOB, jobId) { _, _ -> }
    }

    /**
     * Loads the recent jobs, then adds the running jobs that are not already present
     * and stores the merged result. [resolve] gets false when nothing could be loaded.
     */
    override fun getRASJobs(scope: CoroutineScope, resolve: ((Boolean) -> Unit)?) {
        // This map is filled across two nested callbacks. The running-job request is sent only
        // after the recent-job list arrived, so the two fetches never overlap within one call.
        val mergedJobs: java.util.HashMap<Int, Job> = java.util.HashMap()

        fetchRecentJobs(scope) { recentJobsList ->
            if (recentJobsList != null) {
                mergedJobs.putAll(recentJobsList.result)

                fetchRunningJobs(scope) { jobsResponse ->
                    if (jobsResponse != null) {
                        jobsResponse.result.forEach { runningJob ->
                            if (!mergedJobs.containsKey(runningJob.key)) {
                                // A job present in both lists keeps its recent entry, marked
                                // TERMINATED. Example: recent {1, 2} and running {2, 3} merge to
                                // jobs 1 and 2 as TERMINATED and 3 as RUNNING.
                                mergedJobs[runningJob.key] = runningJob.value
                            }
                        }
                        // When both lists are empty, jobStore keeps its previous contents and the
                        // caller gets false.
                        if (mergedJobs.isEmpty()) {
                            resolve?.invoke(false)
                        } else {
                            jobStore.replaceJobs(mergedJobs)
                            resolve?.invoke(true)
                        }
                    } else {
                        resolve?.invoke(false)
                    }
                }
            } else {
                // A failed recent-job fetch ends here, without asking for running jobs.
                resolve?.invoke(false)
            }
        }
    }

    private fun fetchRecentJobs(scope: CoroutineScope, resolve: (JobListResponse?) -> Unit) {
        // Each fetch writes its own error to sessionStore, so a complete getRASJobs call updates
        // it twice and the running-job result is the one left.
        performRASRequest(scope, RpcMethod.GET_RECENT_JOB_LIST) { error, response ->
            sessionStore.value = error

            if (error == ResponseError.NONE) {
                try {
                    parseJobsResponse(response).run {
                        // Every recent job is tagged TERMINATED before the merge, whatever status
                        // the reply carried.
                        result.values.forEach { it.jobStatus = SessionStatus.TERMINATED }
                        resolve(this)
                    }
                } catch (e: JSONException) {
                    Timber.d(e, "getRecentJobList: ${e.message}")
                    resolve(null)
                }
            } else {
                // resolve(null) on both failure paths means getRASJobs always hears back and can
                // report false.
                resolve(null)
            }
        }
    }

    private fun fetchRunningJobs(scope: CoroutineScope, resolve: (JobListResponse?) -> Unit) {
        performRASRequest(scope, RpcMethod.GET_RUNNING_JOB_LIST) { error, response ->
            sessionStore.value = error

            if (error == ResponseError.NONE) {
                try {
                    parseJobsResponse(response).run {
                        // Running jobs are tagged RUNNING, which survives the merge only for ids
                        // missing from the recent list.
                        result.values.forEach { it.jobStatus = SessionStatus.RUNNING }
                        resolve(this)
                    }
                } catch (e: JSONException) {
                    Timber.d(e, "getRunningJobList: ${e.message}")
                    resolve(null)
                }

            } else {
                // As in fetchRecentJobs, a failed request resolves with null so the merge in
                // getRASJobs can finish with false.
                resolve(null)
            }
        }
    }

    /**
     * Closing the subscription clears subscriptionId, so a later registerForRASEvents can subscribe
     * again. Nulling the stores keeps the next observer from seeing stale dealer or session state.
     */
    fun onViewModelCleared(viewModel: ViewModel) {
        Timber.d("onViewModelCleared")
        unregisterForRASEvents()
        dealerStore.value = null
        sessionStore.value = null
    }

    fun onViewModelCreated(viewModel: ViewModel) {
    }
}
