/*
 * Backs the vehicle list and edit screens. Each reloadTrigger emission drives a switchMap that
 * starts a remote fetch and hands back the repository's getAll() list. Name and color edits are
 * written through the repository, and failures raise dialogs. Connecting first checks Bluetooth
 * and then passes the device to MpmNetwork. The loading manager is fetched under the MainViewModel
 * class key, so it is the same entry MainViewModel observes. When Bluetooth is off, the vehicle
 * waits in pendingVehicle until a later connectPendingVehicle call retries it.
 */
package eu.jalvirix.cup_android.view_model

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.api.ApiClient
import eu.jalvirix.cup_android.callbacks.Marker
import eu.jalvirix.cup_android.data_storage.entity.Vehicle
import eu.jalvirix.cup_android.dialogs.GeneralDialog
import eu.jalvirix.cup_android.middlewares.MpmNetwork
import eu.jalvirix.cup_android.protocol.ThemeColor
import eu.jalvirix.cup_android.repository.VehicleRepository
import eu.jalvirix.cup_android.ui.LoadingViewManager
import eu.jalvirix.cup_android.privacy.BluetoothManager
import eu.jalvirix.cup_android.privacy.isNotNull
import eu.jalvirix.cup_android.privacy.isNull
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Queue tag for both the Bluetooth-off prompt and the connection error popup.
 */
const val BLUETOOTH_NOT_ENABLE_DIALOG = "BLUETOOTH_NOT_ENABLE_DIALOG"

class EditVehicleViewModel : BaseViewModel(), Marker {

    private val vehicleRepository = VehicleRepository
    /**
     * getAndSet(false) makes the first switchMap run the only one that gets the loading event;
     * later runs just clear loadingState when done.
     */
    private val shouldLoad = AtomicBoolean(true)
    /**
     * Keyed by MainViewModel's class rather than this one, so loading events started here land in
     * MainViewModel's loadingState.
     */
    val loading = LoadingViewManager.getOrCreate(MainViewModel::class.java)
    private val reloadTrigger = MutableLiveData<Boolean>()

    val vehicles: LiveData<List<Vehicle>>

    val loadingState = MutableLiveData<Boolean>()
    /**
     * Same LiveData as vehicleRepository.connectingVehicle; combineVehicles reads its current
     * value.
     */
    private val currentVehicle = vehicleRepository.connectingVehicle
    /**
     * Assigned only by loadVehicleForEdit; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vehicleToEdit: LiveData<Vehicle>

    override fun logWarning(message: String) {
        Timber.d(message)
    }

    init {
        // Each reloadTrigger value starts a remote fetch as a side effect, then switches vehicles
        // to the LiveData from getAll(). The lambda runs only while vehicles has an active
        // observer.
        vehicles = Transformations.switchMap(reloadTrigger) {
            // Only the first load shows the remote loading indicator
            if (shouldLoad.getAndSet(false)) {
                vehicleRepository.fetchFromRemote(loading.forEvent(LoadingViewManager.LoadingEvent.VehicleListLoadingEvent("LOADING_VEHICLES_FROM_REMOTE")))
            } else {
                // Later reloads report completion only by posting false to loadingState, bypassing
                // the loading manager.
                vehicleRepository.fetchFromRemote { loadingState.postValue(false) }
            }
            vehicleRepository.getAll()
        }
        // Started here rather than in the switchMap, so the DB event is active even before
        // anything observes vehicles.
        loading.startLoading(LoadingViewManager.LoadingEvent.VehicleListLoadingEvent("LOADING_VEHICLES_FROM_DB"))
        // Sets reloadTrigger, so the first observer of vehicles triggers the initial load.
        requestReload()
    }

    private fun showBluetoothOffDialog(vehicle: Vehicle) {
        val dialog = GeneralDialog.newInstance(
                R.string.warning,
                R.string.vehicle_connection_bt_off,
                R.string.turn_bt_on,
                R.string.cancel,
                bodyParams = arrayListOf(vehicle.name)
        ).onPositive {
            // Stored before the enable request so connectPendingVehicle can retry this same
            // vehicle afterwards.
            pendingVehicle = vehicle
            BluetoothManager.requestEnable(it.activity, 11)
        }.onNegative { }
        // Not cancelable, so the user must pick a button; the negative one does nothing beyond
        // closing.
        dialog.isCancelable = false
        enqueueDialog(Pair(dialog, BLUETOOTH_NOT_ENABLE_DIALOG))
    }

    // Vehicle to connect once Bluetooth has been turned on
    private var pendingVehicle: Vehicle? = null

    /**
     * Read and clear happen under the same lock, so if two calls race, only one gets the vehicle
     * and the other gets null.
     */
    @Synchronized
    private fun takePendingVehicle(): Vehicle? =
            pendingVehicle.also { pendingVehicle = null }

    private fun showConnectionErrorPopup() {
        val dialog = GeneralDialog.newInstance(
                R.string.error,
                R.string.vehicle_connection_error,
                R.string.cancel
        )
        dialog.isCancelable = false
        enqueueDialog(Pair(dialog, BLUETOOTH_NOT_ENABLE_DIALOG))
    }

    fun requestReload() {
        reloadTrigger.value = true
    }

    fun connectPendingVehicle() {
        // No-op when no vehicle was stored by the Bluetooth-off dialog.
        takePendingVehicle()?.let { connectToVehicle(it) }
    }

    /**
     * Replaces vehicleToEdit on every call. A change to either the edited vehicle or the
     * connecting vehicle recomputes the pair, and the result is null until the edited vehicle has
     * a value.
     */
    fun loadVehicleForEdit(vehicle: Vehicle): LiveData<Pair<Vehicle, Boolean>?> {
        vehicleToEdit = vehicleRepository.observeVehicle(vehicle.macAddress)
        return MediatorLiveData<Pair<Vehicle, Boolean>?>().apply {
            addSource(vehicleToEdit) { value = combineVehicles(vehicleToEdit, currentVehicle) }
            addSource(vehicleRepository.connectingVehicle) { value = combineVehicles(vehicleToEdit, currentVehicle) }
        }
    }

    val selectedColor = MutableLiveData<ThemeColor>()

    fun publishColor(vehicle: Vehicle): LiveData<ThemeColor> {
        // Seeds the color only when nothing is selected yet, so an earlier choice survives later
        // calls. Because of postValue, the returned LiveData may still be null on return.
        if (selectedColor.value.isNull) {
            selectedColor.postValue(vehicle.color)
        }
        return selectedColor
    }

    // The flag is true when the connected vehicle is another one than the edited one and is connecting
    private fun combineVehicles(
        activeVehicle: LiveData<Vehicle>,
        connectedVehicle: LiveData<Vehicle>
    ): Pair<Vehicle, Boolean>? = activeVehicle.value?.run {
        val other = connectedVehicle.value
        val isConnected = if (other.isNotNull) {
            other!!.macAddress != macAddress && other.isConnecting
        } else {
            false
        }
        Pair(this, isConnected)
    }

    fun deleteVehicle(vehicle: Vehicle) {
        // Offline, timeout and general failures are forwarded to the base network error handler;
        // onCode ignores status codes.
        val callback = object : ApiClient.NetworkCallback {
            override fun handleCode(code: Int) = false
            override fun onGeneralException(code: Int?) = createNetworkErrorCallback().onGeneralException(code)
            override fun onOffline(code: Int?) = createNetworkErrorCallback().onOffline(code)
            override fun onTimeout(code: Int?) = createNetworkErrorCallback().onTimeout(code)
            override fun onCode(code: Int) {}
        }

        vehicleRepository.deleteVehicle(vehicle, callback)
    }

    fun saveVehicle(vehicle: Vehicle, newName: String, color: ThemeColor?) {
        val callback = object : ApiClient.NetworkCallback {
            // True for every status except 204; onCode passes such a code to the server error
            // dialog.
            override fun handleCode(code: Int) = code != 204
            override fun onGeneralException(code: Int?) = showServerError(null)
            override fun onOffline(code: Int?) {
                resolveWithDialog(
                    title = R.string.popup_not_connected_title,
                    description = R.string.popup_not_connected_desc,
                    tag = "NETWORK_ERROR_OFFLINE"
                )
            }

            override fun onTimeout(code: Int?) = showServerError(null)
            override fun onCode(code: Int) = showServerError(code)

        }

        // The vehicle is mutated in place before update. An empty name keeps the old one, but a
        // blank "  " is not empty and is saved as typed.
        vehicle.name = if (newName.isEmpty()) vehicle.name else newName
        // A null color leaves the vehicle's existing color.
        color?.let { vehicle.color = it }

        vehicleRepository.update(vehicle, callback = callback)
    }

    private fun showServerError(responseCode: Int?) {
        resolveWithDialog(
            R.string.error,
            R.string.equipment_popup_server_error,
            R.string.close,
            descriptionArgs = if (responseCode != null) arrayListOf(responseCode.toString()) else null,
            tag = "errorDuringUpdate"
        )
    }

    fun connectToVehicle(vehicle: Vehicle) {
        val localTag = "tryToConnect"
        // A lambda so each log line sets the tag again, since Timber.tag applies only to the next
        // log call.
        val tag = { Timber.tag(localTag) }
        with(vehicle) {
            tag().d("Trying to connect with $vehicle...")
            if (!BluetoothManager.isEnabled) {
                tag().d("BT is OFF -> abort")
                showBluetoothOffDialog(this)
                // Returns from connectToVehicle itself, not just from the with block.
                return
            }

            // With no adapter, btDevice is null and the method ends silently. getRemoteDevice
            // throws IllegalArgumentException for a malformed MAC address.
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val btDevice: BluetoothDevice? = adapter?.getRemoteDevice(macAddress)
            tag().d("Transformation o from vehicle to btDevice -> $btDevice")

            btDevice?.run {
                if (name.isNotNull) {
                    // The callback receives a success flag; false raises the connection error
                    // popup.
                    MpmNetwork.connect(this) {
                        if (it) {
                            tag().d("Connection success!")
                        } else {
                            tag().d("Connection error...")
                            showConnectionErrorPopup()
                        }
                    }
                } else {
                    tag().e("Device name of $btDevice was null! -> abort")
                    showConnectionErrorPopup()
                }
            }
        }
    }
}
