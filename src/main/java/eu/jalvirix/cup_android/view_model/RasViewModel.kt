/*
 * Turns the remote-assistance engine's events into LiveData that the UI observes. Four stores on
 * the shared RasEngine push events into update(). Dealer-store events go through onStatusUpdate,
 * which maps each engine state to a ProcessStep, fetches jobs once the RTE is connected and sends
 * follow-up requests such as the access code, dealer info or RTE init. Connectivity and foreground
 * callbacks start the engine with startRas; going offline or to the background unregisters it and
 * clears initialized. Failure reasons become a non-cancelable dialog only when they differ from
 * the last one handled, and onCleared undoes every registration made in init.
 */
package eu.jalvirix.cup_android.view_model

import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.auth.AnalyticsTracker
import eu.jalvirix.cup_android.codes.FailureReason
import eu.jalvirix.cup_android.codes.ProcessStep
import eu.jalvirix.cup_android.codes.RasState
import eu.jalvirix.cup_android.dialogs.GeneralDialog
import eu.jalvirix.cup_android.engines.BaseEngine
import eu.jalvirix.cup_android.engines.RasEngine
import eu.jalvirix.cup_android.response.model.BooleanResponse
import eu.jalvirix.cup_android.response.model.Event
import eu.jalvirix.cup_android.response.model.Job
import eu.jalvirix.cup_android.response.model.RasReportData
import eu.jalvirix.cup_android.response.model.RasStatus
import eu.jalvirix.cup_android.response.model.ResponseError
import eu.jalvirix.cup_android.privacy.isPositive
import timber.log.Timber
import java.util.Date
import java.util.Observable

class RasViewModel: BaseViewModel() {

    /**
     * RasEngine is used as an object, so every instance of this view model talks to the same
     * engine and the same four stores.
     */
    private val ras = RasEngine
    val loadingLiveData = MutableLiveData<Boolean>()
    /**
     * Normal progress is paired with ResponseError.NONE; errors are paired with ProcessStep.ERROR,
     * or with PROCESS_EXCEPTION for a process exception.
     */
    val statusLiveData: MutableLiveData<Pair<ProcessStep, ResponseError>?> = MutableLiveData()
    private val sessionInfoLiveData = MutableLiveData<RasReportData?>()
    val jobsLiveData = MutableLiveData<List<Job>?>()
    /**
     * Holds an elapsedRealtime base from which the UI can count session time; closeSession sets it
     * to 0.
     */
    val sessionStartTimeLiveData = MutableLiveData<Long>()
    val busyLiveData = MutableLiveData<Boolean>()
    /**
     * Set only by the getRASJobs callback, so jobs are fetched until one fetch succeeds; offline
     * and background reset it so jobs are fetched again after a restart.
     */
    private var initialized = false
    /**
     * The last failure reason handled by onStatusChanged; a reason equal to it shows no new dialog
     * and sends no analytics.
     */
    private var statusReason = FailureReason.NOT_APPLICABLE
    var sessionFlag = false
    var dealerName: String? = null
        private set
    var accessCode: String? = null
        private set

    /**
     * Observers are attached before initialize(), so update() is already in place when
     * connectivity callbacks start the engine.
     */
    init {
        ras.onViewModelCreated(this)
        ras.dealerStore.addObserver(this)
        ras.sessionStore.addObserver(this)
        ras.jobStore.addObserver(this)
        ras.subscriptionStore.addObserver(this)
        // Seeds the base with the current clock, which reads as zero elapsed until a running
        // session supplies its real start.
        sessionStartTimeLiveData.value = SystemClock.elapsedRealtime()
        statusReason = FailureReason.NOT_APPLICABLE
        // Observes the lifecycle of the whole app process, not of a single screen.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        initialize()
    }

    override fun onOnline() {
        startRas()
    }

    override fun onOffline() {
        Timber.d("PCM not connected, SKIP init")
        // Unregistering here and resetting initialized below means the next onOnline both
        // re-registers and fetches the jobs again.
        ras.unregisterForRASEvents()

        statusLiveData.postValue(Pair(ProcessStep.ERROR, ResponseError.CONNECTION_ERROR))
        loadingLiveData.postValue(false)

        jobsLiveData.postValue(null)
        sessionInfoLiveData.postValue(null)
        initialized = false
    }

    override fun onForegrounded() {
        if (isOnline()) {
            startRas()
        } else {
            statusLiveData.postValue(Pair(ProcessStep.ERROR, ResponseError.CONNECTION_ERROR))
            loadingLiveData.postValue(false)
            jobsLiveData.postValue(null)
            sessionInfoLiveData.postValue(null)
        }
    }

    override fun onBackgrounded() {
        ras.unregisterForRASEvents()
        initialized = false
    }

    fun initialize() {
        subscribeConnectivity()
    }

    fun stopTracking() {
        unsubscribeConnectivity()
    }

    private fun startRas() {
        // Loading stays true until a dealer-store event arrives, or until a session-store error
        // other than RETRYING clears it.
        loadingLiveData.postValue(true)
        ras.registerForRASEvents(scope)
    }

    override fun update(observable: Observable?, obj: Any?) {
        // The base class sees every store event first; the when below then dispatches on which
        // store fired.
        super.update(observable, obj)
        when (observable) {
            is BaseEngine.DealerStore -> {
                when (obj) {
                    is Event -> {
                        // check if now is resuming
                        if (obj.data.status === RasState.SESSION_RUNNING) {
                            val value = statusLiveData.value
                            // The base is set only on the first running event, before
                            // SESSION_ACTIVE has been delivered, so later running events do not
                            // restart the displayed timer.
                            if (value?.first !== ProcessStep.SESSION_ACTIVE) {
                                sessionStartTimeLiveData.postValue(
                                    elapsedSince(
                                        obj.data.startRasSessionDate,
                                        obj.data.currentRasSessionDate,
                                    ),
                                )
                            }
                        }
                        onStatusUpdate(obj.data)
                        loadingLiveData.postValue(false)
                    }
                }
            }

            is BaseEngine.SessionStore -> {

                // A null or non-ResponseError payload returns early and leaves the loading flag
                // alone; NONE posts no status but still clears loading below.
                when (val error = obj as? ResponseError) {
                    null -> return
                    ResponseError.NONE -> {

                    }

                    else -> statusLiveData.postValue(Pair(ProcessStep.ERROR, error))
                }
                // The spinner shows only while the engine reports RETRYING; any other error clears
                // it.
                loadingLiveData.postValue(obj == ResponseError.RETRYING)
            }

            is BaseEngine.JobStore -> {
                // The store sends a map keyed by job id; any other payload is ignored, and a value
                // that is not a Job throws ClassCastException at the cast below.
                val jobsById = obj as? HashMap<*, *>
                    ?: return
                // copy() gives the UI its own Job instances, separate from those held in the
                // store's map.
                val list = jobsById.values.map { (it as Job).copy() }
                val sorted = list.sortedWith(JobDateComparator())

                // filter not valid entries here
                val filtered = sorted.filter { it.jobID.isPositive() }

                jobsLiveData.postValue(filtered)
            }

            is BaseEngine.SubscriptionStore ->
                if (obj is RasReportData) {
                    sessionInfoLiveData.postValue(obj)
                } else {
                    sessionInfoLiveData.postValue(null)
                }
        }
    }

    // Newest job first: by end date, or start date when the job has not ended
    private class JobDateComparator : Comparator<Job> {
        /**
         * Sorts in descending order. For example, a job that ended at t=500 and a running job that
         * started at t=800 compare as 800 vs 500, so the running job comes first. sortedWith is
         * stable, so jobs with equal times keep their order.
         */
        override fun compare(first: Job, second: Job): Int {
            val firstTs = first.endDate?.time ?: first.startDate.time
            val secondTs = second.endDate?.time ?: second.startDate.time
            return secondTs.compareTo(firstTs)
        }
    }

    /**
     * Returns the clock base the session would have had. Example: a start at 10:00:00 and a
     * current date of 10:05:00 give 300000 ms; with elapsedRealtime at 1000000 the base is 700000,
     * so a timer counting from it reads 5:00.
     */
    private fun elapsedSince(start: Date, finish: Date): Long {
        val sessionDuration = finish.time - start.time
        return SystemClock.elapsedRealtime() - sessionDuration
    }

    private fun onStatusUpdate(status: RasStatus) {
        Timber.d("$this STATUS: ${status.status.name}")
        // init if rte is connected
        if (status.rteConnected && !initialized) {
            // A failed fetch leaves initialized false, so the next status event with the RTE
            // connected tries again.
            ras.getRASJobs(scope) { value: Boolean -> initialized = value }
        }

        when (status.status) {
            RasState.NO_CONNECTION -> {
                // Reasons in this list never show a dialog while in NO_CONNECTION; any other
                // reason is handed to onStatusChanged.
                if (!arrayOf(
                        FailureReason.NOT_APPLICABLE,
                        FailureReason.RT_SERVER_NOT_RESPONDING,
                        FailureReason.RAS_APP_NOT_RESPONDING,
                        FailureReason.GENERIC_INTERNAL_ERROR
                    ).contains(status.statusChangedReason)
                ) {
                    if (status.statusChangedReason === FailureReason.SUBSCRIPTION_NOT_ACTIVE) {
                        // The subscription summary is refreshed first and the dialog is queued
                        // only in its callback; the callback ignores the result.
                        ras.getSubscriptionSummary(scope) { onStatusChanged(status.statusChangedReason) }
                    } else {
                        onStatusChanged(status.statusChangedReason)
                    }
                }
                // This step is posted whatever the reason. Without an RTE connection, the engine
                // is also asked to initialise it.
                if (status.rteConnected) {
                    statusLiveData.postValue(Pair(ProcessStep.START_PROGRESSION, ResponseError.NONE))
                } else {
                    statusLiveData.postValue(Pair(ProcessStep.INIT_RTE, ResponseError.NONE))
                    initRte()
                }
            }

            RasState.CHECK_INITIAL_CONDITION -> {
                statusLiveData.postValue(Pair(ProcessStep.CHECK_INITIAL_CONDITION, ResponseError.NONE))
            }

            RasState.REQUESTING_ACCESS_CODE -> {
                // Resetting the reason on a new code request lets a failure that repeats during
                // this attempt show its dialog again.
                statusReason = FailureReason.NOT_APPLICABLE
                statusLiveData.postValue(Pair(ProcessStep.REQUESTING_ACCESS_CODE, ResponseError.NONE))
            }

            RasState.WAITING_FOR_TECHNICIAN_TO_JOIN -> {
                // GENERATED_CODE is posted from the callback only after a successful reply, once
                // accessCode has been stored.
                requestAccessCode()
            }

            RasState.ACCEPT_OR_DENY_DEALER -> {
                // ACCEPT_DEALER is posted only after dealerName is stored, so observers can read
                // it through dealerName.
                requestDealerInfo()
            }

            RasState.SESSION_RUNNING -> {
                statusLiveData.postValue(Pair(ProcessStep.SESSION_ACTIVE, ResponseError.NONE))
            }

            RasState.RECONNECTING -> {
                statusLiveData.postValue(Pair(ProcessStep.DEALER_DOWN, ResponseError.NONE))
            }

            RasState.RAS_PROCESS_EXCEPTION -> {
                statusLiveData.postValue(Pair(ProcessStep.PROCESS_EXCEPTION, ResponseError.GENERAL_ERROR))
            }

            RasState.INITIALIZING_RAS_APPLICATION -> {
                statusLiveData.postValue(
                    Pair(
                        ProcessStep.INIT_RAS_APP,
                        ResponseError.NONE
                    )
                )
            }

            else -> {}
        }
    }

    private fun initRte() {
        ras.initRte(scope, InitRteCallback)
    }

    /**
     * Only logs the outcome. Acceptance needs both result true and errorCode 0.
     */
    private object InitRteCallback : (BooleanResponse) -> Unit {
        override fun invoke(response: BooleanResponse) {
            if (response.result && response.errorCode == 0) {
                Timber.d("initRTE: request has been accepted")
            } else {
                Timber.d("initRTE: some error has been occurred")
            }
        }
    }

    fun startSession() {
        // The request is tracked before the engine call; the session start is tracked only when
        // the engine accepts.
        AnalyticsTracker.trackRasRequestCode()
        ras.startRequestAccessCode(scope, StartSessionCallback)
    }

    private object StartSessionCallback : (BooleanResponse) -> Unit {
        override fun invoke(response: BooleanResponse) {
            if (response.result && response.errorCode == 0) {
                Timber.d("startSession: request has been accepted")
                AnalyticsTracker.trackRasSessionStart()
            } else {
                Timber.d("startSession: some error has been occurred")
            }
        }
    }

    private fun requestAccessCode() {
        ras.requestAccessCode(scope) {
            if (it.errorCode == 0) {
                Timber.d("requestAccessCode: request has been accepted")
                // Stored before GENERATED_CODE is posted, so observers of that step can read the
                // new code through accessCode.
                accessCode = it.result.code
                statusLiveData.postValue(Pair(ProcessStep.GENERATED_CODE, ResponseError.NONE))
            } else {
                Timber.d("requestAccessCode: request has been accepted")
            }
        }
    }

    private fun onStatusChanged(reason: FailureReason) {
        Timber.tag("MYDIAG").d("Received statusChangedReason: $reason")
        if (statusReason != reason) {
            // This when is used as an expression over the enum without an else, so Kotlin requires
            // every FailureReason to be listed. Only the analytics objects lead to tracking below;
            // string resource ids and null fall through to the empty else.
            val value: Any? = when (reason) {
                FailureReason.NOT_APPLICABLE,
                FailureReason.SUBSCRIPTION_NOT_ACTIVE,
                FailureReason.VEHICLE_NOT_SAFE,
                FailureReason.RAS_CONNECTION_FAILED,
                FailureReason.RAS_AUTHENTICATION_FAILED,
                FailureReason.RAS_START_FAILED,
                FailureReason.RAS_NOT_CONNECTED_TO_BRIDGE,
                FailureReason.RT_SERVER_NOT_RESPONDING,
                FailureReason.RAS_APP_NOT_RESPONDING,
                FailureReason.UNKNOWN_REASON,
                    -> null

                FailureReason.VEHICLE_NOT_SAFE_KEY_OFF,
                    -> R.string.ras_error_key_off

                FailureReason.VEHICLE_NOT_SAFE_ENGINE_ON,
                    -> R.string.ras_error_engine_on

                FailureReason.LOW_BATTERY,
                    -> R.string.ras_error_low_battery

                FailureReason.LOW_MODEM_SIGNAL,
                    -> R.string.ras_error_low_signal

                FailureReason.DEALER_DISCONNECTED,
                    -> AnalyticsTracker.RasSessionEndReason.DealerDisconnected()

                FailureReason.ACCESS_CODE_TIMEOUT_EXCEPTION,
                    -> AnalyticsTracker.RasRequestCancelReason.CodeTimeout()

                FailureReason.DEALER_DOWN,
                    -> AnalyticsTracker.RasSessionEndReason.DealerDown()

                FailureReason.GENERIC_INTERNAL_ERROR,
                    -> AnalyticsTracker.RasSessionEndReason.PcmError()
            }

            when (value) {
                is AnalyticsTracker.RasRequestCancelReason ->
                    AnalyticsTracker.trackRasRequestCancel(value)

                is AnalyticsTracker.RasSessionEndReason ->
                    AnalyticsTracker.trackRasSessionEnd(value)

                else -> { }
            }

            // Body arguments are added only for UNKNOWN_REASON. Its detail must be non-null, or
            // the !! throws NullPointerException.
            val args = ArrayList<String>()
            // Reasons not listed, such as NOT_APPLICABLE, RT_SERVER_NOT_RESPONDING,
            // RAS_APP_NOT_RESPONDING and GENERIC_INTERNAL_ERROR, get the generic error text.
            val description =
                when (reason) {
                    FailureReason.SUBSCRIPTION_NOT_ACTIVE -> R.string.ras_error_subscription_not_active
                    FailureReason.VEHICLE_NOT_SAFE -> R.string.ras_error_vehicle_not_safe
                    FailureReason.VEHICLE_NOT_SAFE_KEY_OFF -> R.string.ras_error_key_off
                    FailureReason.VEHICLE_NOT_SAFE_ENGINE_ON -> R.string.ras_error_engine_on
                    FailureReason.LOW_BATTERY -> R.string.ras_error_low_battery
                    FailureReason.LOW_MODEM_SIGNAL -> R.string.ras_error_low_signal
                    FailureReason.DEALER_DISCONNECTED -> R.string.ras_error_dealer_disconnected
                    FailureReason.RAS_CONNECTION_FAILED -> R.string.ras_error_connection_failed
                    FailureReason.RAS_AUTHENTICATION_FAILED -> R.string.ras_error_authentication_failed
                    FailureReason.RAS_START_FAILED -> R.string.ras_error_start_failed
                    FailureReason.RAS_NOT_CONNECTED_TO_BRIDGE -> R.string.ras_error_bridge
                    FailureReason.ACCESS_CODE_TIMEOUT_EXCEPTION -> R.string.ras_error_code_timeout
                    FailureReason.DEALER_DOWN -> R.string.ras_error_dealer_down

                    FailureReason.UNKNOWN_REASON -> {
                        args.add(reason.detail!!)
                        R.string.ras_error_process_unknown
                    }

                    else -> R.string.error
                }
            val dialog = GeneralDialog.newInstance(
                R.string.warning,
                description, R.string.close, bodyParams = args
            )
            // The user must close the dialog with its button; it cannot be dismissed by back or an
            // outside tap.
            dialog.isCancelable = false
            enqueueDialog(Pair(dialog, "RAS_STATUS_CHANGED_REASON_DIALOG"))
            // Recorded after queuing, so the same reason stays silent until REQUESTING_ACCESS_CODE
            // or setStatusReasonValue changes it.
            statusReason = reason
        }
    }

    fun closeSession() {
        // Busy stays true until the engine replies; the callback then clears it and resets the
        // session time to 0, whether or not the disconnect succeeded.
        busyLiveData.postValue(true)
        ras.disconnect(scope) {
            busyLiveData.postValue(false)
            sessionStartTimeLiveData.postValue(0L)
            if (it.result && it.errorCode == 0) {
                Timber.d("closeSession: request has been accepted")
            } else {
                Timber.d("closeSession: some error has been occurred")
            }
        }
    }

    override fun logWarning(message: String) {
        Timber.d(message)
    }

    /**
     * Mirrors init: it stops connectivity tracking, unregisters from events and detaches from all
     * four stores before the base clean-up.
     */
    override fun onCleared() {
        stopTracking()
        ras.unregisterForRASEvents()
        ras.dealerStore.deleteObserver(this)
        ras.sessionStore.deleteObserver(this)
        ras.jobStore.deleteObserver(this)
        ras.subscriptionStore.deleteObserver(this)
        ras.onViewModelCleared(this)
        super.onCleared()
    }

    fun acceptDealer() {
        ras.acceptDealerConnection(scope, AcceptDealerCallback)
    }

    private object AcceptDealerCallback : (BooleanResponse) -> Unit {
        override fun invoke(response: BooleanResponse) {
            // Unlike the other callbacks, acceptance here checks only errorCode, not result.
            if (response.errorCode == 0) {
                Timber.d("acceptDealer: request has been accepted")
            } else {
                Timber.d("acceptDealer: some error has been occurred")
            }
        }
    }

    fun denyDealer() {
        // Busy is cleared in the callback after any reply, success or not.
        busyLiveData.postValue(true)
        ras.refuseDealerConnection(scope) {
            if (it.result && it.errorCode == 0) {
                Timber.d("denyDealer: request has been accepted")
            } else {
                Timber.d("denyDealer: some error has been occurred")
            }
            busyLiveData.postValue(false)
        }
    }

    /**
     * Exposes the private LiveData under its mutable type, so holders can post to it as well as
     * observe it.
     */
    val sessionInfo: MutableLiveData<RasReportData?> get() = sessionInfoLiveData

    fun restartJob(jobId: Int) {
        // The job id is passed through to the engine unchecked.
        ras.restartJob(scope, jobId)
    }

    /**
     * Lets a caller preset the last handled reason: a reason set here shows no dialog when it next
     * arrives, and any other value lets the next reason show.
     */
    fun setStatusReasonValue(reason: FailureReason) {
        statusReason = reason
    }

    private fun requestDealerInfo() {
        ras.getDealerInfo(scope) {
            // Only errorCode is checked; on success dealerName is stored before ACCEPT_DEALER is
            // posted.
            if (it.errorCode == 0) {
                Timber.d("getDealerInfo: request has been accepted")
                dealerName = it.result.dealerName
                statusLiveData.postValue(Pair(ProcessStep.ACCEPT_DEALER, ResponseError.NONE))
            } else {
                Timber.d("getDealerInfo: request has been accepted")
            }
        }
    }
}
