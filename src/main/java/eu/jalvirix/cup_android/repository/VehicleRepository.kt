/*
 * A singleton keeps the local vehicle table in step with the server's list of paired VINs and with
 * Bluetooth bond and adapter events. All work runs in coroutines launched from its own scope on
 * the IO dispatcher. Add, sync-update and delete change local rows only after the server answers
 * 204. fetchFromRemote instead compares remote and local lists by VIN. Bluetooth callbacks and
 * onConnectionEvent all end in update(entity, false), which writes only locally. Remote operations
 * need the logged-in user's email from UserRepository and quietly stop when there is none.
 */
package eu.jalvirix.cup_android.repository

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import androidx.lifecycle.LiveData
import eu.jalvirix.cup_android.auth.AnalyticsTracker
import eu.jalvirix.cup_android.api.ApiClient
import eu.jalvirix.cup_android.api.service.PairedVinApi
import eu.jalvirix.cup_android.callbacks.Repository
import eu.jalvirix.cup_android.data_storage.Db
import eu.jalvirix.cup_android.data_storage.entity.Vehicle
import eu.jalvirix.cup_android.data_storage.vehicle.VehicleDao
import eu.jalvirix.cup_android.middlewares.MpmNetwork
import eu.jalvirix.cup_android.models.api.pairedVin.PairedVin
import eu.jalvirix.cup_android.privacy.BluetoothManager
import eu.jalvirix.cup_android.ui.LoadingViewManager
import timber.log.Timber
import java.net.HttpURLConnection
import java.util.Date
import java.util.Observable
import java.util.Observer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object VehicleRepository :
        Repository<Vehicle, String>,
        Observer,
        CoroutineScope {

    /**
     * The getter is read on every launch, and it always pairs the IO dispatcher with the single
     * supervisor job below.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    private val api: PairedVinApi = ApiClient.pairedVinApi

    /**
     * A SupervisorJob keeps a failing coroutine from cancelling its siblings or the scope, so one
     * failed sync does not stop later launches.
     */
    private val job: CompletableJob = SupervisorJob()
    private val dao: VehicleDao = Db.database.vehicleDao()
    /**
     * Built once and handed out by getAll, so every caller observes the same LiveData instance.
     */
    private val allVehicles: LiveData<List<Vehicle>> = dao.observeAllVehicles()
    /**
     * The Bluetooth-off branch of update reads this through .value, which may be null, and the
     * code then skips the reset.
     */
    val connectedVehicle: LiveData<Vehicle> = dao.observeConnectedVehicles()
    val connectingVehicle: LiveData<Vehicle> = dao.observeConnectingVehicles()

    init {
        // Registration happens on the object's first access, so Bluetooth events are only received
        // once something has touched this repository.
        BluetoothManager.addObserver(this)
    }

    /**
     * This Observer callback is a different overload from update(entity, sync, callback), and it
     * calls that overload to persist its changes.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (o == BluetoothManager && arg is BluetoothManager.BondStateChange) {
            // Bond changes for devices whose name does not match are ignored entirely.
            if (BluetoothManager.matchesDeviceName(arg.device?.name)) {
                when (arg.bondState) {
                    BluetoothDevice.BOND_NONE -> {
                        // The lookup suspends on the database, so it runs in a coroutine. The copy
                        // clears isConnecting and isBonded and is saved locally only, without
                        // notifying the server.
                        arg.device?.address?.let { address ->
                            launch {
                                dao.findByMacAddress(address)?.let {
                                    update(it.copy(isConnecting = false, isBonded = false), false)
                                } ?: Timber.w("BOND_NONE: vehicle not found!")
                            }
                        }
                    }
                    // Only BOND_NONE and BOND_BONDED are handled. Other bond states, such as
                    // bonding in progress, fall through with no effect.
                    BluetoothDevice.BOND_BONDED -> {
                        Timber.w("Pairing without wizard is not supported anymore.")
                    }
                }
            }
        }
        if (o == BluetoothManager && arg is BluetoothManager.BluetoothStateChange) {
            if (arg.state == BluetoothAdapter.STATE_OFF) {
                // apply mutates the object currently held as the LiveData value and then saves it.
                // This requires these fields to be mutable properties of Vehicle.
                connectedVehicle.value?.apply {
                    isCurrentConnected = false
                    isConnecting = false
                    update(this, false)
                }
                connectingVehicle.value?.apply {
                    isCurrentConnected = false
                    isConnecting = false
                    update(this, false)
                }
            }
        }
    }

    /**
     * With the default arguments the vehicle is marked as neither connecting nor connected. An
     * unknown MAC address finds no row and nothing is written.
     */
    fun onConnectionEvent(macAddress: String, isConnecting: Boolean = false, isConnected: Boolean = false) {
        Timber.d("""
            onConnectionEvent:
            macAddress = $macAddress
            isConnecting = $isConnecting
            isConnected = $isConnected
        """.trimIndent())

        launch {
            dao.findByMacAddress(macAddress)?.apply {
                // The bond flag is read fresh from BluetoothManager rather than kept from the
                // stored row.
                isBonded = BluetoothManager.isBonded(this.macAddress)
                isCurrentConnected = isConnected
                // The explicit this. is needed because the parameter isConnecting shadows the
                // entity's property of the same name.
                this.isConnecting = isConnecting
                // For example, isConnected = true stamps the current time, while false resets the
                // timestamp to the epoch (Date(0)).
                connectionTs = if (isConnected) Date() else Date(0)
                update(this, false)
            }
        }
    }

    /**
     * Deletion is remote first. Only a 204 reply removes the row, drops an active connection to
     * that MAC and removes the bond. With no logged user the coroutine returns without calling
     * callback.
     */
    fun deleteVehicle(entity: Vehicle, callback: ApiClient.NetworkCallback?) {
        launch {
            // Can't remove a Vehicle without a user logged
            val loggedUserEmail = UserRepository.loggedUserLiveData.value?.email ?: return@launch

            val deleteRequest = ApiClient.request(networkCallback = callback) {
                api.removePairedVin(entity.vin, loggedUserEmail)
            }

            // Removed from remote
            if (deleteRequest?.code() == 204) {
                dao.deleteVehicles(entity)
                AnalyticsTracker.trackDeleteEquipment(entity.vin)
                // Disconnect from bluetooth
                if (MpmNetwork.connectedDevice?.address == entity.macAddress) {
                    MpmNetwork.disconnect()
                }
                // remove bond
                if (BluetoothManager.isEnabled) {
                    try {
                        // getRemoteDevice throws IllegalArgumentException for a malformed MAC
                        // address. The catch only logs it, because the row is already deleted at
                        // this point.
                        val device = BluetoothAdapter
                                .getDefaultAdapter()
                                .getRemoteDevice(entity.macAddress)
                        BluetoothManager.removeBond(device)
                    } catch (ex: IllegalArgumentException) {
                        Timber.d(ex)
                    }
                }
            } else {
                Timber.e("Failed delete vin")
            }

        }
    }

    fun observeVehicle(macAddress: String): LiveData<Vehicle> = dao.observeByMacAddress(macAddress)

    /**
     * This is a suspend function, so it must be called from a coroutine.
     */
    suspend fun loadVehicle(mac: String) = dao.findByMacAddress(mac)

    /**
     * The call returns the launched Job. finishLoading and onFinished run after the user block
     * whatever happens inside it: no user, a null body, or a status other than 200 or 204.
     */
    fun fetchFromRemote(
        loadingRequest: LoadingViewManager.LoadingRequest? = null,
        onFinished: (() -> Unit)? = null
    ) = launch {
        loadingRequest?.lvm?.startLoading(loadingRequest.event)

        // Can't fetch vehicles without a logged user
        UserRepository.loggedUserLiveData.value?.email?.let { userEmail ->

            val response = ApiClient.request(networkCallback = null) { api.listPairedVins(userEmail) }

            when (response?.code()) {
                // Api call success
                HttpURLConnection.HTTP_OK -> {
                    // A null body leaves the let block early, which skips the whole sync but still
                    // reaches finishLoading below.
                    val remotePairedVins: Array<PairedVin> = response?.body() ?: return@let

                    // Entries with an empty MAC address are dropped here. Entries whose Vehicle
                    // constructor throws are dropped in the next step.
                    val validRemoteVins = remotePairedVins.filter { vin ->
                        val hasMacAddress = vin.authInfo.macAddress.isNotEmpty()
                        if (!hasMacAddress) {
                            Timber.e("macAddress of ${vin.vin} is empty. Will not be saved")
                        }
                        hasMacAddress
                    }

                    // Convert to Vehicle
                    val vehiclesFromRemote = validRemoteVins.mapNotNullTo(ArrayList()) {
                        try {
                            Vehicle(it)
                        } catch (ex: Exception) {
                            Timber.d(ex)
                            null
                        }
                    }

                    // Vins already in database
                    val vehiclesFromLocal = dao.getAllVehicles()

                    // Sync remote and local vehicles

                    // Vins sets
                    val localVins = vehiclesFromLocal.map { it.vin }
                    val remoteVins = vehiclesFromRemote.map { it.vin }

                    // These must be deleted
                    val toDelete = localVins.minus(remoteVins)
                    // These must be inserted
                    val toInsert = remoteVins.minus(localVins)
                    // These must be updated
                    val toUpdate = remoteVins.intersect(localVins)

                    // This logs the whole converted remote list, not only the VINs to insert.
                    Timber.d("to insert ---> $vehiclesFromRemote")
                    Timber.d("to remove ---> $toDelete")
                    Timber.d("to update ---> $toUpdate")

                    // Copy data that's exclusive to the app
                    toUpdate.forEach { vin ->
                        val fromRemote = vehiclesFromRemote.find { it.vin == vin }!!
                        val fromLocal = vehiclesFromLocal.find { it.vin == vin }!!

                        Timber.d("remoteVehicle ---> $fromRemote")
                        Timber.d("storedVehicle ---> $fromLocal")

                        // Remote data replaces the stored row, except for the connection flags,
                        // which are kept from the local row, and the bond flag, which is re-read
                        // from Bluetooth.
                        val copy = fromRemote.copy(
                            isCurrentConnected = fromLocal.isCurrentConnected,
                            isConnecting = fromLocal.isConnecting,
                            isBonded = BluetoothManager.isBonded(fromLocal.macAddress)
                        )

                        Timber.d("copy ---> $copy")

                        dao.updateVehicles(copy)
                    }
                    // Disconnect the vehicle that has been removed from remote
                    val connectedMacAddress = MpmNetwork.connectedDevice?.address
                    // The disconnect happens before the rows are deleted, while the removed
                    // vehicles' MAC addresses are still available from the local list.
                    if (connectedMacAddress != null) {
                        // Get Vehicle existed in local but removed from remote
                        val deletedVehicles = vehiclesFromLocal.filter {
                            toDelete.contains(it.vin)
                        }
                        // Find if deleted vehicle was connected
                        val removedVehicleWasConnected = deletedVehicles.any {
                            it.macAddress == connectedMacAddress
                        }
                        if (removedVehicleWasConnected) {
                            Timber.w("___Disconnection due vehicle has been deleted from remote___")
                            // Disconnect from the Vehicle
                            MpmNetwork.disconnect()
                        }
                    }
                    // Insert and delete also in local
                    dao.insertVehicles(*vehiclesFromRemote.filter { toInsert.contains(it.vin) }.toTypedArray())
                    dao.deleteVehicles(*vehiclesFromLocal.filter { toDelete.contains(it.vin) }.toTypedArray())
                }
                // No vehicles on remote
                HttpURLConnection.HTTP_NO_CONTENT -> {
                    Timber.d("No one vehicles!")
                    // 204 means the remote list is empty, so every local vehicle is removed. Any
                    // other status leaves the local data untouched.
                    // As above, a connected vehicle that has been removed from remote is disconnected
                    val connectedMacAddress = MpmNetwork.connectedDevice?.address
                    // The check uses the stored rows before the table is cleared on the next line.
                    if (dao.getAllVehicles().any { it.macAddress == connectedMacAddress }) MpmNetwork.disconnect()
                    dao.deleteAllVehicles()
                }
            }
        }
        loadingRequest?.lvm?.finishLoading(loadingRequest.event)

        onFinished?.invoke()
    }

    /**
     * The loadingRequest parameter is ignored. The stored database stream is returned as it is.
     */
    override fun getAll(loadingRequest: LoadingViewManager.LoadingRequest?): LiveData<List<Vehicle>> = allVehicles


    /**
     * onFinished receives true only after a 204 reply and the local insert. It receives false for
     * any other status, a null response or a missing user.
     */
    fun addVehicle(vehicle: Vehicle, onFinished: ((Boolean) -> Unit)?) {
        Timber.d("Adding new entity: $vehicle")
        launch {
            // Can't create Vehicle without owner email
            UserRepository.loggedUserLiveData.value?.email?.let { userEmail ->
                // SYNC with remote
                val updateRequest = ApiClient.request(networkCallback = null) {
                    api.addPairedVin(userEmail, vehicle.toPairedVin())
                }
                // Updated on remote
                if (updateRequest?.code() == 204) {
                    dao.insertVehicles(vehicle)
                    onFinished?.invoke(true)
                } else {
                    Timber.e("Failed post new vin, vehicle will not be saved")
                    onFinished?.invoke(false)
                }
            } ?: onFinished?.invoke(false)
        }
    }

    /**
     * With sync set, the entity is posted to the server and stored locally only on 204. Without
     * sync, it is written locally at once and callback is never used.
     */
    override fun update(entity: Vehicle, sync: Boolean, callback: ApiClient.NetworkCallback?) {
        Timber.d("Update entity (sync: $sync) __ $entity")

        if (sync) {
            launch {
                // Can't update any Vehicle without the owner email
                val loggedUserEmail = UserRepository.loggedUserLiveData.value?.email ?: return@launch

                // SYNC with remote

                val remoteUpdate = ApiClient.request(networkCallback = callback) {
                    // The same add endpoint as addVehicle serves as the remote update.
                    api.addPairedVin(loggedUserEmail, entity.toPairedVin())
                }

                // Updated on remote
                if (remoteUpdate?.code() == 204) {
                    dao.updateVehicles(entity)
                } else {
                    Timber.e("Failed update vin")
                }
            }
        } else {
            launch { dao.updateVehicles(entity) }
        }
    }
}
