/*
 * Drives a step-by-step Bluetooth pairing wizard. It first asks a backend to cancel any open
 * operation for a VIN, then creates a pairing operation and polls it until the device side reports
 * completion. The returned credentials are stored with the vehicle, and the Bluetooth steps
 * follow: enabling, location permission, scan, bond and connect. Progress reaches the view through
 * LiveData, above all the page in wizardCurrentPage (0 start, 2 operation created, 3 device ready,
 * 4 vehicle stored, 5 connected, 1 after a timeout, interruption or not-ready reply), and through
 * ProgressTracker milestones. The shared state is pairingJob, which refuses a second start and
 * names the backend operation to stop, and macAddress, which may be set only once between resets.
 * scan is public and is not called inside the class, so the Bluetooth search begins only when
 * outside code calls it after the location step.
 */
package eu.jalvirix.cup_android.view_model

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope
import androidx.arch.core.util.Function
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.CupApp
import eu.jalvirix.cup_android.analytics.PairingAnalytics
import eu.jalvirix.cup_android.analytics.PairingAnalytics.Event.DeviceNotReady
import eu.jalvirix.cup_android.analytics.PairingAnalytics.Event.InterruptedByDevice
import eu.jalvirix.cup_android.analytics.PairingAnalytics.Event.PairingError
import eu.jalvirix.cup_android.analytics.PairingAnalytics.Event.PairingTimeout
import eu.jalvirix.cup_android.analytics.PairingAnalytics.Event.UnexpectedStatus
import eu.jalvirix.cup_android.auth.AnalyticsTracker
import eu.jalvirix.cup_android.callbacks.Marker
import eu.jalvirix.cup_android.data_storage.entity.Vehicle
import eu.jalvirix.cup_android.dialogs.GeneralDialog
import eu.jalvirix.cup_android.middlewares.MpmNetwork
import eu.jalvirix.cup_android.models.api.AuthInfo
import eu.jalvirix.cup_android.models.api.ErrorDescription
import eu.jalvirix.cup_android.models.api.OperationId
import eu.jalvirix.cup_android.models.api.PairingProcess
import eu.jalvirix.cup_android.api.ApiClient
import eu.jalvirix.cup_android.protocol.ProgressTracker
import eu.jalvirix.cup_android.protocol.ProgressTracker.Milestone.BluetoothEnabled
import eu.jalvirix.cup_android.protocol.ProgressTracker.Milestone.DeviceBonded
import eu.jalvirix.cup_android.protocol.ProgressTracker.Milestone.DeviceConnected
import eu.jalvirix.cup_android.protocol.ProgressTracker.Milestone.DeviceFound
import eu.jalvirix.cup_android.protocol.ProgressTracker.Milestone.LocationPermissionGranted
import eu.jalvirix.cup_android.protocol.pairing.PairingStatus
import eu.jalvirix.cup_android.repository.PairingRepository
import eu.jalvirix.cup_android.repository.VehicleRepository
import eu.jalvirix.cup_android.privacy.BluetoothManager
import eu.jalvirix.cup_android.privacy.BluetoothManager.BluetoothStateChange
import eu.jalvirix.cup_android.privacy.BondStateWatcher
import eu.jalvirix.cup_android.privacy.isNull
import eu.jalvirix.cup_android.privacy.isPermissionGranted
import eu.jalvirix.cup_android.privacy.isNotNull
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.Observable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import timber.log.Timber
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Observes BluetoothManager through update and answers Marker messages by logging them.
 */
class WizardViewModel : BaseViewModel(), Marker {

//    ProgressTracker stuff
    private object PairingStateProvider : () -> ProgressTracker {
        /**
         * Used by the lazy progressTracker, so each ViewModel gets its own PAIRING tracker,
         * created on first access.
         */
        override fun invoke() = ProgressTracker(ProgressTracker.ProgressType.PAIRING)
    }

    private object IdentityFunction : Function<Int, Int> {
        override fun apply(input: Int?): Int? {
            return input
        }
    }

    private suspend fun pairingCoroutine(operationId: OperationId, vin: String) = pollingProcess(vin, operationId.operationId)

    /**
     * Receives the outcome of syncRepository.addVehicle. On success the pairing is tracked, page 4
     * is posted and the MAC address starts the Bluetooth steps. On failure a server-error reason
     * is tracked and both the offline and the sync-error dialogs are queued.
     */
    private fun handleBondResult(success: Boolean, macAddress: String, vin: String) {
        if (success) {
            AnalyticsTracker.trackNewPairing(vin)
            setWizardPage(4)
            handleMacAddress(macAddress)
        } else {
            val failureReason = AnalyticsTracker.PairingFailureReason.ServerErrorReason()
            AnalyticsTracker.trackPairingFailed(failureReason, vin)
            showOfflineDialog()
            showSyncErrorDialog()
        }
    }

    /**
     * Asks the backend to stop the operation held in job. Because showErrorDialogs is false, every
     * failure here is only logged.
     */
    private suspend fun stopPairingCoroutine(job: PairingJob) {
        var resp: Response<ResponseBody>? = null
        // Errors while stopping the pairing are only logged, no dialog is shown.
        val showErrorDialogs = false

        try {
            resp = pairingRepository.stopPairing(
                job.vin,
                job.operationId ?: "???"
            )

            if (resp.code() == 500 && showErrorDialogs) {
                showServerErrorDialog()
            }
        } catch (exception: SocketTimeoutException) {
            Timber.e(exception)
            if (showErrorDialogs) {
                showServerErrorDialog()
            }
        } catch (exception: ConnectException) {
            Timber.e(exception)
            if (showErrorDialogs) {
                showOfflineNetworkDialog()
            }
        } catch (exception: Exception) {
            Timber.e(exception)
            if (showErrorDialogs) {
                showGeneralErrorDialog()
            }
        }

        Timber.i("Stop pairing resp ${resp?.body()}")
        // This runs after the request, so pairingJob stays set and new starts are refused until
        // the stop call returns or throws.
        pairingJob = null
    }

    /**
     * This method implements the "step 6" of the Pairing procedure:
     * it waits for the device to bond, then connects to the bonded device.
     */
    private suspend fun bondWatcher(device: BluetoothDevice?) {
        // device must be non-null here. Success leads to the connect step, failure to the error
        // path, and an unbond request is ignored.
        BondStateWatcher.watchBond(device!!, onBonded = { bonded ->
            onDeviceBonded(device, bonded)
        }, onBondFailed = {
            onBondFail(device, it)
        }, onUnbondRequested = {
        })
    }

    /**
     * The vehicle is looked up by the scanned device's address only for tracking and logging. The
     * tracker then advances to DeviceBonded, and after two seconds the bonded device is connected.
     */
    private suspend fun onDeviceBonded(device: BluetoothDevice, bonded: BluetoothDevice) {
        val vehicle = VehicleRepository.loadVehicle(device.address)
        Timber.tag("___PAIRING_PROCEDURE___").i("#6.2 Bonded! (vehicle: $vehicle)")

        AnalyticsTracker.trackBonded(vehicle?.vin)

        progressTracker.advance(DeviceBonded())
        logDebug("Bonded and inserted into DB. Trying to connect...")

        delay(2000L)

        // The callback clears pairingJob so a new pairing can start, and posts errorDialog with
        // !success. A failure shows the connection error; a success posts false, so no error is
        // shown.
        MpmNetwork.connect(bonded) { success ->
            pairingJob = null
            errorDialog.postValue(Pair(!success, R.string.pairing_error_pcm_connection_failed))
            if (success) {
                progressTracker.advance(DeviceConnected())
                // runBlocking holds the thread delivering the callback for one second before page
                // 5 is posted.
                runBlocking {
                    delay(1000L)
                    setWizardPage(5)
                }
            }
        }
    }

    /**
     * Tracking runs in GlobalScope, so it is not cancelled with viewModelScope. The error dialog
     * is posted at once, without waiting for the lookup.
     */
    private fun onBondFail(device: BluetoothDevice, reason: String) {
        Timber.tag("___PAIRING_PROCEDURE___").i("#6.3 Bond fail..")

        GlobalScope.launch {
            // Best effort lookup of the vehicle, only used for tracking
            val vForLog = VehicleRepository.loadVehicle(device.address)
            AnalyticsTracker.trackUnbonded(reason, vForLog?.vin)
        }
        logDebug("on bond None")
        errorDialog.postValue(Pair(true, R.string.pairing_error_generic))
    }

    /**
     * What a pairing is started for: a stored vehicle or a bare VIN. startPairingJob reads only
     * the VIN from either.
     */
    sealed class Equipment {
        class VehicleEquipment(val vehicle: Vehicle) : Equipment()
        class VinEquipment(val vin: String) : Equipment()
    }

    /**
     * Names the backend operation that stopPairing cancels. While it is non-null, startPairingFor
     * refuses new requests.
     */
    private data class PairingJob(val vin: String, val operationId: String?)

    private var viewJob: Job? = null
    /**
     * Written through setMacAddress and read with !! by scan, so scan needs handleMacAddress to
     * have run first.
     */
    private var macAddress: String? = null
    /**
     * Set from outside through setBusy. Several dialog buttons read it to decide whether retry is
     * enabled.
     */
    private var isBusy : Boolean = false
    private var equipment: Equipment? = null
    private var pairingJob: PairingJob? = null
    private val pairingRepository = PairingRepository
    private val syncRepository = VehicleRepository

    private val wizardCurrentPage = MutableLiveData<Int>()
    /**
     * Exposes the page read-only. As a Transformations.map result, its value follows
     * wizardCurrentPage only while it has an active observer, which matters where the dialogs read
     * currentPage.value.
     */
    val currentPage: LiveData<Int> = Transformations.map(wizardCurrentPage) { it }

    private val bluetoothState = MutableLiveData<Int>()
    private val loading = MutableLiveData<Boolean>()
    private val bluetoothDisabled = MutableLiveData<Boolean>()
    private val locationDenied = MutableLiveData<Boolean>()
    private val locationGranted = MutableLiveData<Boolean>()
    /**
     * The first element says whether an error is to be shown; the second is the string resource of
     * its message.
     */
    private val errorDialog = MutableLiveData<Pair<Boolean, Int>>()
    /**
     * Posted by the close buttons of several dialogs.
     */
    private val retryEnabled = MutableLiveData<Boolean>()

    val progressTracker: ProgressTracker by lazy { PairingStateProvider() }

    /**
     * Parses the errorDescription of a DEVICE_NOT_READY_TO_PAIR process after its single quotes
     * become double quotes.
     */
    private val errorParser = ApiClient.moshi.adapter(ErrorDescription::class.java)

    /**
     * The observer is registered before the current state is read, so a change after the read
     * still arrives through update. The flag LiveData start at null, so observers can tell "not
     * decided yet" from false.
     */
    init {
        BluetoothManager.addObserver(this)
        subscribeNetworkEvents()
        wizardCurrentPage.value = 0
        bluetoothState.value = BluetoothManager.btState()
        bluetoothDisabled.value = null
        locationDenied.value = null
        locationGranted.value = null
        errorDialog.value = null
        retryEnabled.value = null
    }

    fun isBusy(): Boolean = isBusy

    fun setBusy(value: Boolean) {
        isBusy = value
    }

    fun getLoadingState() : MutableLiveData<Boolean> = loading

    fun getBluetoothDisabledState() : MutableLiveData<Boolean> = bluetoothDisabled

    fun getLocationDeniedState() : MutableLiveData<Boolean> = locationDenied

    fun getLocationGrantedState() : MutableLiveData<Boolean> = locationGranted

    fun getErrorState() : MutableLiveData<Pair<Boolean, Int>> = errorDialog

    fun getEquipment() : Equipment? = equipment

    fun setEquipment(equipment: Equipment?) {
        this.equipment = equipment
    }

    fun getRetryEnabled() : MutableLiveData<Boolean> = retryEnabled

    /**
     * Undoes init's registrations. stopPairing launches in GlobalScope, so the backend stop
     * request still runs after viewModelScope is cancelled.
     */
    override fun onCleared() {
        BluetoothManager.deleteObserver(this)
        unsubscribeNetworkEvents()
        viewJob?.cancel()
        stopPairing()
        super.onCleared()
    }

    /**
     * postValue lets this run on any thread. Other observables and arguments are passed only to
     * the base class.
     */
    override fun update(o: Observable?, arg: Any?) {
        super.update(o, arg)
        if (o == BluetoothManager && arg is BluetoothStateChange) {
            bluetoothState.postValue(arg.state)
        }
    }

    override fun onMessage(message: String) {
        Timber.i(message)
    }

    /**
     * Callable from any thread. If several pages are posted before the main thread runs, observers
     * see only the last one.
     */
    fun setWizardPage(page: Int) {
        wizardCurrentPage.postValue(page)
    }

    /**
     * When called after a MAC address arrives, it waits three seconds first. A granted
     * ACCESS_FINE_LOCATION advances the tracker and posts locationGranted; otherwise
     * locationDenied is posted.
     */
    fun checkPermission(isReceivingMacAddress: Boolean) = viewModelScope.launch {
        if (isReceivingMacAddress) {
            delay(3000)
        }

        Timber.tag("___PAIRING_PROCEDURE___").i("#3 Checking ACCESS_FINE_LOCATION permission")
        when (CupApp.instance.isPermissionGranted(ACCESS_FINE_LOCATION)) {
            true -> {
                Timber.tag("___PAIRING_PROCEDURE___").i("#3.1 ACCESS_FINE_LOCATION permission granted")
                progressTracker.advance(LocationPermissionGranted())
                locationGranted.postValue(true)
            }
            false -> {
                Timber.tag("___PAIRING_PROCEDURE___").i("#3.2 ACCESS_FINE_LOCATION permission NOT granted")
                locationDenied.postValue(true)
            }
        }
    }

    /**
     * logPairing logs at error level and logDebug at info level, both under the Pairing_Wizard
     * tag.
     */
    private fun logPairing(message: String) = Timber.tag("Pairing_Wizard").e("__ $message __ ")
    private fun logDebug(message: String) = Timber.tag("Pairing_Wizard").i("__ $message __ ")

    /**
     * Entry point for pairing
     */
    fun startPairingFor(equipment: Equipment) {
        // pairingJob is set only in runPairing once an operation id exists, and it is cleared
        // by stopPairing, by the connection's outcome and by resetState. While it is set, a new
        // request is only logged.
        when (pairingJob.isNull) {
            true -> startPairingJob(equipment)
            false -> Timber.w("Another pairingJob is already running")
        }
    }

    /**
     * Asks the backend to cancel any open operation for the VIN. Only a 204 reply continues to
     * runPairing, in the same coroutine.
     */
    private fun startPairingJob(equipment: Equipment) = viewModelScope.launch {
        startLoadingView()
        // The VIN is upper-cased (locale-independent) before every backend call.
        val vin = when (equipment) {
            is Equipment.VehicleEquipment -> equipment.vehicle.vin
            is Equipment.VinEquipment -> equipment.vin
        }.uppercase()

        // Each catch shows its own dialog and yields null. SocketTimeoutException and
        // ConnectException are caught before the general Exception so they get their specific
        // dialogs. A 500 reply already shows the server dialog here, which is why the 500 branch
        // below does nothing.
        val apiResponse = try {
            val response = pairingRepository.cancelOperation(vin)
            val isServerError = response.code() == 500
            if (isServerError) {
                showServerErrorDialog()
            }
            response
        }
        catch (e: SocketTimeoutException) {
            Timber.e(e)
            showOfflineNetworkDialog()
            null
        }
        catch (e: ConnectException) {
            Timber.e(e)
            showNoConnectionDialog()
            null
        }
        catch (e: Exception) {
            Timber.e(e)
            showGeneralErrorDialog()
            null
        }

        apiResponse?.also {
            // For example, 409 shows the invalid-VIN dialog and 406 the offline dialog. Any code
            // other than 204, 406, 409 or 500 shows the server-error dialog.
            when (it.code()) {
                // runPairing suspends through the whole polling, so stopLoadingView below runs
                // only after pairing ends. runPairing hides the loader itself before waiting.
                204 -> runPairing(vin)
                406 -> showOfflineDialog()
                409 -> showInvalidVinDialog()
                500 -> Unit
                else -> showServerErrorDialog()
            }
        } ?: Timber.w("Result was null")

        Timber.i(apiResponse?.errorBody().toString())
        // This also runs on the failure paths, so the loader is hidden there too.
        stopLoadingView()
    }

    /**
     * Store the received [msg] as [macAddress] and advance [progressTracker] when bluetooth is enabled,
     * otherwise flag [bluetoothDisabled]
     * @param msg received mac address
     * */
    private fun handleMacAddress(msg: String) {
        Timber.tag("___PAIRING_PROCEDURE___").i("#1 Step: received mac address -> $msg")
        // Throws IllegalStateException if a MAC address is already stored; see setMacAddress.
        setMacAddress(msg)
        when(BluetoothManager.isEnabled){
            true -> {
                //Setup pairing event
                progressTracker.advance(BluetoothEnabled())
                Timber.tag("___PAIRING_PROCEDURE___").i("#1.1 BT is enabled")
                // true makes checkPermission wait three seconds before checking.
                checkPermission(true)
            }
            false -> {
                Timber.tag("___PAIRING_PROCEDURE___").i("#1.2 BT is disabled")
                bluetoothDisabled.postValue(true)
            }
        }
    }

    companion object

    /**
     * Set LiveData [loading] to true on the main thread.
     * */
    private suspend fun startLoadingView() = withContext(Dispatchers.Main) {
        loading.value = true
    }

    /**
     * Set LiveData [loading] to false on the main thread.
     * */
    private suspend fun stopLoadingView() = withContext(Dispatchers.Main) {
        loading.value = false
    }

    /**
     * Scan for the device with [macAddress]
     * If the device is found advance [progressTracker] and start bonding
     * Otherwise show an error and stop the loading view
     * */
    suspend fun scan() {
        // Needs macAddress, set by handleMacAddress. The scan runs in viewModelScope and its
        // result is awaited.
        Timber.tag("___PAIRING_PROCEDURE___").i("#6 Starting BT scan")

        val bleScanResult = BluetoothManager
            .scanFor(macAddress!!, viewModelScope, "Pairing_Wizard")
            .await()

        when (!bleScanResult.isNull) {
            true -> {
                progressTracker.advance(DeviceFound())
                // Step 6: the watcher reads the device's bond state, then follows its changes
                // until bonded (then connect) or failed.
                val bondJob = viewModelScope.launch {
                    bondWatcher(bleScanResult)
                }
                when (BluetoothManager.pairWith(bleScanResult!!)) {
                    true -> Unit
                    false -> {
                        logPairing("Bond not stated")
                        bondJob.cancel()
                        errorDialog.postValue(Pair(true, R.string.pairing_error_already_paired))
                    }
                }
            }
            false -> {
                Timber.tag("___PAIRING_PROCEDURE___").i("#6.1 Scan failed, device not found")

                logPairing("Device with address $macAddress not found")
                errorDialog.postValue(Pair(true, R.string.pairing_error_pcm_not_found))
                // Only the not-found path hides the loader here.
                stopLoadingView()
            }
        }
    }

    /**
     * Creates the backend operation for the VIN and returns its body, or null after any caught
     * failure. Retrofit gives no body for an unsuccessful reply, so a 500 shows the server dialog
     * and then yields null.
     */
    private suspend fun startPairingProcess(vin: String): OperationId? {
        val apiResponse = try {
            val response = pairingRepository.createOperation(vin)
            if (response.code() == 500) showServerErrorDialog()
            response
        }
        catch (e: SocketTimeoutException) {
            Timber.e(e)
            showOfflineNetworkDialog()
            null
        }
        catch (e: ConnectException) {
            Timber.e(e)
            showNoConnectionDialog()
            null
        }
        catch (e: Exception) {
            Timber.e(e)
            showGeneralErrorDialog()
            null
        }

        return apiResponse?.body()
    }

    /**
     * Runs the backend part: it creates the operation, records it as pairingJob, polls it, and
     * turns the completed process into stored vehicle credentials. It suspends until all of that
     * ends; failures after the operation exists are handled by the catches below.
     */
    suspend fun runPairing(vin: String) {
        val operationId = startPairingProcess(vin)

        // With no operation there is nothing to stop on the backend, so the state is only reset to
        // page 0.
        if (operationId == null) {
            showGeneralErrorDialog()
            resetState()
            Timber.w("Operation Id was NULL :(")
            return
        }

        setWizardPage(2)
        pairingJob = PairingJob(vin, operationId.operationId)

        try {
            stopLoadingView()
            delay(10000)

            // Wait for the pairing process and extract its AuthInfo object
            val pairingProcess = withTimeout(300000) {
                pollingProcess(vin, operationId.operationId)
            }

            // When pollingProcess returns null, it has already handled stopping and dialogs
            // itself.
            if (pairingProcess.isNull) return

            // authInfo arrives with single quotes, and swapping them for double quotes makes it
            // JSON: {'ssid':'a'} becomes {"ssid":"a"}. A missing authInfo or parse result makes !!
            // throw into the generic catch.
            val authInfo = pairingProcess!!.authInfo!!.replace("'", "\"")
            val pairedDevice = AuthInfo.getAdapter().fromJson(authInfo)!!
            val address = pairedDevice.macAddress

            Timber.i("macAddress $address")

            // An empty or null address is turned into an exception, so the generic catch tracks
            // PairingError, stops the operation and shows the general dialog.
            if (address.isNullOrEmpty()) {
                Timber.w("No valid address received... ABORT")
                throw RuntimeException("address isNullOrEmpty")
            }

            val remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            // An old bond with the same address is removed, and five seconds pass before the new
            // credentials are stored.
            if (BluetoothManager.isBonded(address)) {
                // Force unbonding if bonded
                Timber.w("Forcing unbond with address: $address")
                BluetoothManager.removeBond(remoteDevice)
                delay(5000)
            }

            Timber.i("Sync vehicle with backend")
            val vehicle: Vehicle? = syncRepository.loadVehicle(address)

            // An existing vehicle keeps its data and only gets the new ssid, password and expiry.
            // Otherwise a new vehicle is built from the VIN and the parsed AuthInfo.
            val updatedVehicle = vehicle?.copy(
                ssid = pairedDevice.ssid,
                password = pairedDevice.password,
                expirationTs = pairedDevice.expirationTs
            )
            // If the vehicle is new
            ?: Vehicle(vin = vin, authInfo = pairedDevice)

            // Once the server holds the vehicle, the Bluetooth steps (page 4) start; a failed sync
            // is reported instead.
            syncRepository.addVehicle(updatedVehicle) { bonded ->
                handleBondResult(bonded, address, vin)
            }
        }
        catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so this catch must come
            // before the next one, or a timeout would end silently. The wizard goes back to page
            // 1.
            PairingAnalytics.track(PairingTimeout(), vin)
            stopPairing()
            showTimeoutDialog()
            resetState(1)
            Timber.e(e)
        }
        catch (e: CancellationException) {
            // Cancellation ends the procedure without feedback
        }
        catch (e: Exception) {
            // Any other failure, including the parsing errors above, stops the backend operation.
            // The page is not reset here.
            PairingAnalytics.track(PairingError(), vin)
            stopPairing()
            showGeneralErrorDialog()
            Timber.e(e)
        }
    }

    /**
     * Poll the pairing process until it is completed or fails, waiting between the checks
     * */
    private suspend fun pollingProcess(vin: String, operationId: String): PairingProcess? {
        val apiResponse = try {
            val response = pairingRepository.getPairingProcess(vin, operationId)
            if (response.code() == 500) showServerErrorDialog()
            response
        }
        catch (e: SocketTimeoutException) {
            Timber.e(e)
            showOfflineNetworkDialog()
            null
        }
        catch (e: ConnectException) {
            Timber.e(e)
            showNoConnectionDialog()
            null
        }
        catch (e: Exception) {
            Timber.e(e)
            showGeneralErrorDialog()
            null
        }

        // Anything but 200, including a null response after an exception, stops the backend
        // operation and returns null. The page is left as it is.
        when (apiResponse?.code()) {
            200 -> Unit
            404 -> {
                stopPairing()
                return null
            }
            else -> {
                stopPairing()
                return null
            }
        }

        val pairingProcess = apiResponse!!.body()

        // For example, SENT_TO_DEVICE only waits and polls again, DEVICE_READY_TO_PAIR also posts
        // page 3, and COMPLETED hands the process back to runPairing.
        when (pairingProcess?.status) {
            PairingStatus.COMPLETED -> return pairingProcess
            PairingStatus.INTERRUPTED_BY_DEVICE -> {
                PairingAnalytics.track(InterruptedByDevice(), vin)
                // stopPairing captures the current pairingJob before resetState clears it, so the
                // stop request still names this operation.
                stopPairing()
                resetState(1)
                showInterruptedDialog()
                return null
            }
            PairingStatus.DEVICE_NOT_READY_TO_PAIR -> {
                stopPairing()
                resetState(1)
                val errorJson = pairingProcess!!.errorDescription ?: ""
                val description = errorParser.fromJson(errorJson.replace("'", "\""))
                // When the parsed description reports pairingStarted, the already-started dialog
                // is shown. Only the other case is tracked as DeviceNotReady.
                if (description != null && description.pairingStarted) {
                    showAlreadyStartedDialog()
                } else {
                    showDeviceNotReadyDialog()
                    PairingAnalytics.track(DeviceNotReady(), vin)
                }
                return null
            }
            PairingStatus.DEVICE_READY_TO_PAIR, PairingStatus.SENT_TO_DEVICE -> {
                if (pairingProcess!!.status == PairingStatus.DEVICE_READY_TO_PAIR) {
                    setWizardPage(3)
                }
                Timber.i("Nope, ${pairingProcess.status}")
                delay(10000)
                return pollingProcess(vin, operationId)
            }
            else -> Unit
        }

        // A missing body or a status not handled above counts as unexpected. The backend operation
        // is stopped and the wizard returns to page 0.
        Timber.e("Error: ${pairingProcess?.status}")
        stopPairing()
        resetState()
        PairingAnalytics.track(UnexpectedStatus(), vin)
        return null
    }

    /**
     * Post [page] to [wizardCurrentPage] and clear [pairingJob], [equipment] and [macAddress]
     * @param page to reset
     * */
    private fun resetState(page: Int = 0)  {
        wizardCurrentPage.postValue(page)
        pairingJob = null
        equipment = null
        // Clearing with null is the only write that setMacAddress allows over a stored address.
        setMacAddress(null)
    }

    /**
     * Stop the running [pairingJob] on the backend
     * */
    private fun stopPairing() = pairingJob?.run {
        GlobalScope.launch {
            stopPairingCoroutine(this@run)
        }
    }

    @Synchronized private fun setMacAddress(address: String?) {
        when {
            macAddress.isNotNull and address.isNotNull ->
                throw IllegalStateException("Overwrite address not permitted")
            else -> macAddress = address
        }
    }

    /**
     * Shown on ConnectException. Closing it enables retry only when the page is 2 or later, so
     * page 3 gives true and page 0 or a null page gives false.
     */
    fun showNoConnectionDialog() {
        enqueueDialog(
            Pair(
                GeneralDialog.newInstance(
                    titleRes = R.string.pairing_error_title,
                    bodyRes = R.string.pairing_error_no_connection,
                    positiveButtonRes = R.string.close
                )
                    .onPositive {
                        retryEnabled.postValue((currentPage.value ?: 0) >= 2)
                    },
                "NETWORK_ERROR_OFFLINE"
            )
        )
    }

    /**
     * Shown on SocketTimeoutException, with the same retry rule as showNoConnectionDialog.
     */
    fun showOfflineNetworkDialog() {
        enqueueDialog(
            Pair(
                GeneralDialog.newInstance(
                    titleRes = R.string.pairing_error_title,
                    bodyRes = R.string.pairing_error_connection,
                    positiveButtonRes = R.string.close
                )
                    .onPositive {
                        retryEnabled.postValue((currentPage.value ?: 0) >= 2)
                    },
                "NETWORK_ERROR_TIMEOUT"
            )
        )
    }

    /**
     * Closing this dialog does not touch retryEnabled.
     */
    fun showServerErrorDialog() {
        enqueueDialog(
            Pair(
                GeneralDialog.newInstance(
                    titleRes = R.string.pairing_error_title,
                    bodyRes = R.string.pairing_error_server,
                    positiveButtonRes = R.string.close
                ),
                "NETWORK_ERROR_SERVER"
            )
        )
    }

    /**
     * Uses the same page-based retry rule as showNoConnectionDialog.
     */
    fun showGeneralErrorDialog() {
        enqueueDialog(
            Pair(
                GeneralDialog.newInstance(
                    titleRes = R.string.pairing_error_title,
                    bodyRes = R.string.pairing_error_general,
                    positiveButtonRes = R.string.close
                )
                    .onPositive {
                        retryEnabled.postValue((currentPage.value ?: 0) >= 2)
                    },
                "NETWORK_ERROR_SERVER"
            )
        )
    }

    /**
     * Queued after a failed vehicle sync, next to the offline dialog. Closing it changes no state.
     */
    private fun showSyncErrorDialog() {
        enqueueDialog(
            Pair(
                GeneralDialog.newInstance(
                    titleRes = R.string.error,
                    bodyRes = R.string.sync_error_connection,
                    positiveButtonRes = R.string.close
                ),
                "SYNC_ERROR"
            )
        )
    }

    /**
     * isCancelable is off, so the dialog has to be closed through its button. It is shown along
     * with the reset to page 1 after a timeout.
     */
    private fun showTimeoutDialog() {
        enqueueDialog(
            Pair(
                GeneralDialog.newInstance(
                    titleRes = R.string.pairing_error_title,
                    bodyRes = R.string.pairing_error_timeout,
                    positiveButtonRes = R.string.close
                )
                    .apply { isCancelable = false },
                "PAIRING_TIMEOUT"
            )
        )
    }

    /**
     * Used for a 406 reply and for a failed vehicle sync. Retry after closing follows isBusy
     * alone.
     */
    private fun showOfflineDialog() {
        enqueueDialog(
            Pair(
                GeneralDialog.newInstance(
                    titleRes = R.string.pairing_error_title,
                    bodyRes = R.string.pairing_error_not_online,
                    positiveButtonRes = R.string.close
                )
                    .onPositive {
                        retryEnabled.postValue(isBusy)
                    },
                "PAIRING_REQUEST_PCM_IS_OFFLINE"
            )
        )
    }

    /**
     * Used for a 409 reply to the cancel request.
     */
    private fun showInvalidVinDialog() {
        enqueueDialog(
            Pair(
                GeneralDialog.newInstance(
                    titleRes = R.string.pairing_error_title,
                    bodyRes = R.string.pairing_error_invalid_vin,
                    positiveButtonRes = R.string.close
                ),
                "PAIRING_REQUEST_VIN_VALIDATION_FAIL"
            )
        )
    }

    /**
     * Shown when a not-ready process reports pairing as already started. Retry follows isBusy.
     */
    private fun showAlreadyStartedDialog() {
        enqueueDialog(
            Pair(
                GeneralDialog.newInstance(
                    titleRes = R.string.pairing_error_title,
                    bodyRes = R.string.pairing_error_procedure_already_started,
                    positiveButtonRes = R.string.close
                )
                    .apply { isCancelable = false }
                    .onPositive {
                        retryEnabled.postValue(isBusy)
                    },
                "PAIRING_ERROR_PROCEDURE_ALREADY_STARTED"
            )
        )
    }

    /**
     * Shown for INTERRUPTED_BY_DEVICE. Closing it changes no state.
     */
    private fun showInterruptedDialog() {
        enqueueDialog(
            Pair(
                GeneralDialog.newInstance(
                    titleRes = R.string.pairing_error_title,
                    bodyRes = R.string.pairing_error_interrupted_by_device,
                    positiveButtonRes = R.string.close
                )
                    .apply { isCancelable = false },
                "PAIRING_ERROR_INTERRUPTED_BY_DEVICE"
            )
        )
    }

    /**
     * pollingProcess posts page 1 before queuing this dialog, so when the button is pressed the
     * page check is normally false and isBusy decides.
     */
    private fun showDeviceNotReadyDialog() {
        enqueueDialog(
            Pair(
                GeneralDialog.newInstance(
                    titleRes = R.string.pairing_error_title,
                    bodyRes = R.string.pairing_error_device_not_ready_to_pair,
                    positiveButtonRes = R.string.close
                )
                    .apply { isCancelable = false }
                    .onPositive {
                        retryEnabled.postValue(isBusy || (currentPage.value ?: 0) >= 2)
                    },
                "PAIRING_ERROR_DEVICE_NOT_READY_2_PAIR"
            )
        )
    }
}
