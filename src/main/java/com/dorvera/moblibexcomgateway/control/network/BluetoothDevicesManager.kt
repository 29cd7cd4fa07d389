package com.dorvera.moblibexcomgateway.control.network

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.core.content.ContextCompat
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import java.util.Timer
import java.util.TimerTask

/**
 * Receives Bluetooth broadcasts, keeps the lists of discovered and session-bonded devices, and
 * forwards adapter and bond changes to mConnStateHandler. It reports scan progress to the
 * listeners in mOnBluetoothDevicesManagerChangeListeners.
 */
class BluetoothDevicesManager(private val mContext: Context, private val mBluetoothManager: BluetoothManager, private val mConnStateHandler: Handler, private val mOnBluetoothDevicesManagerChangeListeners: HashMap<String, NetworkManager.OnBluetoothDevicesManagerChange>) : BroadcastReceiver() {

    // Bluetooth
    private var bluetoothAdapter: BluetoothAdapter?

    // Current paired device
    var currentPairedDevice: BluetoothDevice? = null
        private set
    // Previous paired device
    var previousPairedDevice: BluetoothDevice? = null
        private set
    // Current connected device
    var currentConnectedDevice: BluetoothDevice? = null
        private set
    // Previous connected device
    var previousConnectedDevice: BluetoothDevice? = null
        private set
    // User selected device
    var userSelectedDevice: BluetoothDevice? = null

    // Devices bonded during this session
    private val pairedDevices = ArrayList<BluetoothDevice>()
    // Devices found by the discovery that are not bonded
    private val newDiscoveredDevices = ArrayList<BluetoothDevice>()

    init {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * Checks the [Manifest.permission.ACCESS_COARSE_LOCATION] permission.
     * @return An int matching the permission status: 0 Granted, -1 Denied
     */
    private fun checkLocationPermission(): Int {
        var permissionStatus = 0
        // Below API M, permissions are granted at install time, so this always reports 0 there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionCheck = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                permissionStatus = -1
            } else if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                permissionStatus = 0
            }
        }
        return permissionStatus
    }

    /**
     * Discovers nearby devices until [stopDiscovery] is called.
     */
    fun doDiscovery(): Int {
        // Nullpointer check (device without Bluetooth)
        if (bluetoothAdapter == null) {
            return ECGConstants.ErrorMessages.BT_NOT_SUPPORTED_ERROR.code
        } else {
            // Ensure Bluetooth is enabled when looking for devices
            if (!bluetoothAdapter!!.isEnabled) {
                return ECGConstants.ErrorMessages.CANNOT_START_SCAN_BT_IS_OFF_ERROR.code
            } else {
                // Ensure Location permission is granted.
                val gpsPermissionStatus = checkLocationPermission()
                if (gpsPermissionStatus != 0) {
                    return ECGConstants.ErrorMessages.CANNOT_START_SCAN_NO_LOCATION_PERMISSION_ERROR.code
                } else {
                    // If we're already discovering, stop it
                    stopDiscovery()
                    //Remove the paired devices to have the correct list of new paired items with discovery
                    pairedDevices.clear()
                    // The lists are cleared before starting, so devices found by the new scan are
                    // not wiped.
                    newDiscoveredDevices.clear()
                    // Request discovery from BluetoothAdapter.
                    bluetoothAdapter!!.startDiscovery()

                    mBluetoothManager.mBtAdapterState = BluetoothManager.BluetoothAdapterState.STATE_SCANNING
                    for (change in mOnBluetoothDevicesManagerChangeListeners.values) {
                        try {
                            change.onDiscoveryStarted()
                        } catch (e: NullPointerException) {
                        }
                    }

                    return ECGConstants.AssertMessages.BT_SCAN_START_SUCCESS.code
                }
            }
        }
    }

    /**
     * Returns the new discovered devices.
     * @return An ArrayList containing the new devices discovered.
     */
    fun getNewDiscoveredDevices(): ArrayList<BluetoothDevice> {
        // Returns a copy, so callers cannot change the internal list.
        return ArrayList(newDiscoveredDevices)
    }

    /**
     * Returns the found devices (paired devices)
     * Includes all (stored) paired devices by the BluetoothAdapter and also all devices bonded during this session.
     * @return An ArrayList containing the devices bonded during this session and the (stored) paired devices.
     */
    fun getPairedDevices(): ArrayList<BluetoothDevice> {
        // Devices bonded this session come first, then the adapter's bonded devices. A device
        // bonded this session can therefore appear twice.
        val foundDevices = ArrayList(pairedDevices)

        //Adds all local paired devices (if any)
        if (bluetoothAdapter != null && bluetoothAdapter!!.bondedDevices != null) {
            val pairedLocalDevices = bluetoothAdapter!!.bondedDevices.toTypedArray()
            foundDevices.addAll(pairedLocalDevices)
        }
        return foundDevices
    }

    /**
     * Returns if the Bluetooth Hardware (HW) is enabled or not
     * @return A true or false value, true if Bluetooth HW is enabled and false if not
     */
    val isBTHWEnabled: Boolean
        get() {
            // Reads the default adapter on each call rather than the adapter cached at
            // construction.
            return if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter()!!.isEnabled) {
                true
            } else {
                false
            }
        }

    /**
     * Receiver method for the BluetoothUpdates
     * @param context (see BroadcastReceiver implementation)
     * @param intent  (see BroadcastReceiver implementation)
     */
    @Synchronized
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        //Discovery has finished, give update to user
        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
            // stopDiscovery sets STATE_SCAN_STOPPED, so a scan cancelled through it finishes
            // without calling onDiscoveryFinished; so does one that doDiscovery cancelled to start
            // the scan still running.
            if (mBluetoothManager.mBtAdapterState != BluetoothManager.BluetoothAdapterState.STATE_SCAN_STOPPED && !bluetoothAdapter!!.isDiscovering) {
                mBluetoothManager.mBtAdapterState = BluetoothManager.BluetoothAdapterState.STATE_SCAN_ENDED
                for (change in mOnBluetoothDevicesManagerChangeListeners.values) {
                    try {
                        change.onDiscoveryFinished()
                    } catch (e: NullPointerException) {
                    }
                }
            }
            return
        }

        //A bluetooth device adapter state change
        if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {

            // The adapter state is passed on as-is. If the extra is missing, the value is
            // BluetoothAdapter.ERROR.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            val stateMessage = mConnStateHandler.obtainMessage(ECGConstants.AssertMessages.BT_STATE_CHANGE.code)
            stateMessage.obj = state
            mConnStateHandler.sendMessage(stateMessage)

            return
        }

        //=======================================
        //The listeners below handles only those
        //changes of which devices are connected
        //=======================================

        val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
        //Bluetooth updates (devices connection, discovery, etc.)
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

        // New device found, add it to the list
        if (BluetoothDevice.ACTION_FOUND == action) {
            if (device != null) {
                //add device to list
                if (device.bondState != BluetoothDevice.BOND_BONDED) {
                    if (!newDiscoveredDevices.contains(device)) {
                        newDiscoveredDevices.add(device)
                    }
                    //Notifies the listeners after a delay
                    val timer = Timer()
                    // Every ACTION_FOUND schedules its own 2000 ms notification on a Timer thread,
                    // even for a device already in the list; the thread ends after it. Listeners run
                    // off the receiver's lock and off the main thread.
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            for (change in mOnBluetoothDevicesManagerChangeListeners.values) {
                                try {
                                    change.onNewDeviceDiscovered(device)
                                } catch (e: NullPointerException) {
                                }
                            }
                            timer.cancel()
                        }
                    }, 2000)
                }
            }
            return
        }

        //Checking if this change corresponds to the current connected device
        //or if the connection is currently bonding
        val isThisDeviceStillCurrent = device.address == currentConnectedDevice?.address
        // Events for any other device are ignored, except while a bond is in progress.
        val isListListeningForChanges = NetworkManager.getInstance().pcmConnectionStatus == NetworkManager.ConnectionState.STATE_BONDING

        if (isThisDeviceStillCurrent || isListListeningForChanges) {

            // A device has been bonded by means of its address (if address is set)
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == action) {
                val msg = mConnStateHandler.obtainMessage(ECGConstants.AssertMessages.CONNECTION_STATE_CHANGE.code)
                // For BOND_BONDING the message is still sent, with obj null and mConnState
                // unchanged.
                if (bondState == BluetoothDevice.BOND_BONDED) {

                    var oldDevice: BluetoothDevice? = null
                    // Any entry with the same address is replaced, so the list keeps one object
                    // per address.
                    for (dev in pairedDevices) {
                        if (dev.address == device.address) {
                            oldDevice = dev
                        }
                    }
                    if (oldDevice != null) {
                        pairedDevices.remove(oldDevice)
                    }
                    pairedDevices.add(device)

                    NetworkManager.getInstance().mConnState = NetworkManager.ConnectionState.STATE_BONDED

                    msg.obj = device

                } else if (bondState == BluetoothDevice.BOND_NONE) {

                    var oldDevice: BluetoothDevice? = null
                    for (dev in pairedDevices) {
                        if (dev.address == device.address) {
                            oldDevice = dev
                        }
                    }
                    if (oldDevice != null) {
                        pairedDevices.remove(oldDevice)
                    }
                    //If this is the currentDevice we should notify the UI that we have the connection lost
                    NetworkManager.getInstance().mConnState = NetworkManager.ConnectionState.STATE_UNBONDED

                    // If the device was not bonded during this session, obj stays null.
                    if (oldDevice != null) {
                        msg.obj = oldDevice
                    }
                }
                mConnStateHandler.sendMessage(msg)

                return
            }

            //Device is now connected for the whole life length of the connection
            if (BluetoothDevice.ACTION_ACL_CONNECTED == action) {
                val aclConnectedMessage = device!!.name +
                        " Device is now ACL connected"
                return
            }

            //Device ACL is about to disconnect
            if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED == action) {
                if (isUserSelectedDevice(device!!)) {
                    val aclAboutToDisconnectMessage = device!!.name +
                            " Device is about to ACL disconnect"
                }
                return
            }

            //Device ACL has disconnection from the OS
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED == action) {
                if (isUserSelectedDevice(device!!)) {
                    val aclDisconnectedMessage = device!!.name +
                            " Device has ACL disconnected"
                }
                return
            }
        }
    }

    /**
     * Register receivers for the detection of Bluetooth client devices
     */
    fun registerReceiver() {
        val bluetoothFilter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        bluetoothFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        bluetoothFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        try {
            mContext.registerReceiver(this, bluetoothFilter)
        } catch (e: Exception) {
            Log.getStackTraceString(e)
        }

    }

    /**
     * Stops the discovery of other devices.
     * @return true if a discovery was cancelled, false otherwise
     */
    fun stopDiscovery(): Boolean {
        // Nullpointer check
        if (bluetoothAdapter != null && bluetoothAdapter!!.isDiscovering) {
            mBluetoothManager.mBtAdapterState = BluetoothManager.BluetoothAdapterState.STATE_SCAN_STOPPED
            return bluetoothAdapter!!.cancelDiscovery()
        }
        return false

    }

    /**
     * Unregisters Bluetooth receiver to be able to stop detection of Bluetooth client devices
     */
    fun unregisterReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. Catching it lets repeated calls go through quietly.
            mContext.unregisterReceiver(this)
        } catch (e: Exception) {
            Log.getStackTraceString(e)
        }

    }

    /**
     * The first non-null device becomes both previous and current. After that, previous holds the
     * last current device. Calls with A, B, then null give (A,A), (A,B), (B,null). A null call
     * while current is already null is ignored.
     */
    fun updateConnectedDevice(newDevice: BluetoothDevice?) {
        if (currentConnectedDevice == null && newDevice == null) return
        previousConnectedDevice = if (previousConnectedDevice == null) newDevice else currentConnectedDevice
        currentConnectedDevice = newDevice
    }

    /**
     * Same rule as updateConnectedDevice, applied to the paired pair.
     */
    fun updatePairedDevice(newDevice: BluetoothDevice?) {
        if (currentPairedDevice == null && newDevice == null) return
        previousPairedDevice = if (previousPairedDevice == null) newDevice else currentPairedDevice
        currentPairedDevice = newDevice
    }

    private fun isUserSelectedDevice(device: BluetoothDevice): Boolean {
        val currentDevice = userSelectedDevice
        // With no user-selected device this is null.equals(address), which is false for any device
        // with an address. The comparison is case-sensitive.
        return currentDevice?.address.equals(device.address, ignoreCase = false)
    }

    companion object {
        private val TAG = BluetoothDevicesManager::class.java.simpleName
    }
}
