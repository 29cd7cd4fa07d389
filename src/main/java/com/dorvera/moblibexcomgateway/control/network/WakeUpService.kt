package com.dorvera.moblibexcomgateway.control.network

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.annotation.RequiresPermission
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import com.dorvera.moblibexcomgateway.model.NotInitializedException
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import java.util.Collections

@SuppressLint("StaticFieldLeak")
/**
 * This class is used to wake up PCM modules over Bluetooth LE.
 */
object WakeUpService {
    private val logTag: String = WakeUpService::class.java.simpleName
    private var initialized: Boolean = false
    private lateinit var context: Context
    private var wakeUpCallback: ((ECGResult<ECGConstants.Outcome, String>) -> Unit)? = null
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Handler() binds to the Looper of the thread that first touches this object and throws if
     * that thread has none.
     */
    private val handler: Handler = Handler()
    private var scanFilters: MutableList<ScanFilter> = mutableListOf()
    private var connectedGatts = mutableMapOf<String, BluetoothGatt>()
    private var deviceNames: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    private lateinit var scanSettings: ScanSettings
    private var leScanner: BluetoothLeScanner? = null
    /**
     * This is typed Any because it holds a ScanCallback on API 21 and above, and a LeScanCallback
     * below that.
     */
    private var scanCallback: Any? = null

    /**
     * Every public entry point calls this, so initialize() must have succeeded first.
     */
    private fun checkInitialized() {
        if (!initialized) throw NotInitializedException("You need to initialize this module before use it. Please call initialize() method.")
    }

    internal fun disconnectAll() {
        // This ends the whole wake-up session. Every GATT is released, and the pending names and
        // scan filters are cleared.
        connectedGatts.values.forEach {
            it.close()
            it.disconnect()
        }
        connectedGatts.clear()
        deviceNames.clear()
        scanFilters.clear()
    }

    @Synchronized
    /**
     * Initialize the wake-up module.
     * @param context The Android context of the calling activity or service.
     * @return ECGResult containing ECGConstants.Outcome with a code and a description.
     */
    fun initialize(context: Context): ECGResult<ECGConstants.Outcome, Unit> {
        val result = ECGConstants.Outcome()
        this.context = context.applicationContext
        // The Bluetooth LE feature check runs only until it first succeeds. Later calls just
        // replace the context and report success.
        if (!initialized) {
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                result.code = ECGConstants.ErrorMessages.BT_NOT_SUPPORTED_ERROR.code
                result.description = ECGConstants.ErrorMessages.BT_NOT_SUPPORTED_ERROR.description
                return ECGResult(result)
            }
            initialized = true
        }
        result.code = ECGConstants.AssertMessages.ECG_SUCCESS.code
        result.description = ECGConstants.AssertMessages.ECG_SUCCESS.description
        return ECGResult(result)
    }

    /**
     * This runs once, on first access to the object. The API 21 path needs scanSettings set here;
     * scanLeDevice takes leScanner at each scan, as the adapter has none while Bluetooth is off.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            scanCallback = BleScanCallback()
        } else {
            scanCallback = ScanCallbackApi20()
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    internal class BleScanCallback : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            Log.e(logTag, "Scan failed with error: $errorCode")
            val result = ECGConstants.Outcome()
            result.code = ECGConstants.ErrorMessages.CANNOT_START_BTLE_SCAN_ERROR.code
            result.description = ECGConstants.ErrorMessages.CANNOT_START_BTLE_SCAN_ERROR.description
            wakeUpCallback?.invoke(ECGResult(result))
            // The failure is reported to the caller before the scan and any open connections are
            // dropped.
            leScanner?.stopScan(scanCallback as BleScanCallback)
            disconnectAll()
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            Log.d(logTag, "onScanResult - BLE scan ${result.device.name} found!")
            if (deviceNames.contains(result.device.name)) {
                // The name is removed before connecting, so repeated advertisements from the same
                // device during one scan start only one GATT connection.
                deviceNames.remove(result.device.name)
                connectToGatt(result.device)
            }
        }
    }

    @Suppress("DEPRECATION")
    private class GattCallback : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Log.i(logTag, "BluetoothGatt onConnectionStateChange $status, $newState")
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.d(logTag, "BluetoothProfile STATE_CONNECTED")
                    if (null != wakeUpCallback) {
                        val result = ECGConstants.Outcome()
                        result.code = ECGConstants.AssertMessages.ECG_SUCCESS.code
                        result.description = ECGConstants.AssertMessages.ECG_SUCCESS.description
                        // The safe call yields null only if wakeUpCallback became null after the
                        // check above. Otherwise it returns Unit.
                        if (null == wakeUpCallback?.invoke(ECGResult(result, gatt.device.name)))
                            Log.w(logTag, "Callback was null for STATE_CONNECTED")
                    } else {
                        Log.w(logTag, "Callback was null for STATE_CONNECTED")
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.i(logTag, "BluetoothProfile STATE_DISCONNECTED")

                    if (null != wakeUpCallback) {
                        val result = ECGConstants.Outcome()
                        result.code = ECGConstants.ErrorMessages.ECG_ERROR.code
                        result.description = ECGConstants.ErrorMessages.ECG_ERROR.description
                        if (null == wakeUpCallback?.invoke(ECGResult(result, null)))
                            Log.w(logTag, "Callback was null for STATE_DISCONNECTED")
                    } else {
                        Log.w(logTag, "Callback was null for STATE_DISCONNECTED")
                    }
                }
                else -> {
                    Log.e(logTag, "Unhandled newState: $newState.")
                }
            }
            // Every state change, whether connected, disconnected or unknown, ends by closing and
            // disconnecting that address's GATT. So each device reports a single outcome and the
            // link is not kept open.
            disconnectAddress(gatt.device.address)
        }
    }

    private fun connectToGatt(device: BluetoothDevice) {
        Log.i(logTag, "connectToGatt. Bt name: ${device.name} with address: ${device.address}")
        // connect with the GATT server
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            // Results are keyed by address, which disconnectAddress later uses to find the GATT.
            // TRANSPORT_LE forces an LE link on dual-mode devices.
            connectedGatts[device.address] =
                device.connectGatt(context, false, GattCallback(), BluetoothDevice.TRANSPORT_LE)
        else
            connectedGatts[device.address] = device.connectGatt(context, false, GattCallback())
    }

    /**
     * This function scans near connectable ble devices and tries to connect with them (API 21 and higher)
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun scanLeDevice(scanCallback: ScanCallback, timeoutMsec: Int?) {
        checkInitialized()
        leScanner = bluetoothAdapter?.bluetoothLeScanner
        if (timeoutMsec != null) {
            // Stopping first means a scan already running with this callback restarts with the
            // current filters.
            leScanner?.stopScan(scanCallback)
            leScanner?.startScan(scanFilters, scanSettings, scanCallback)
            // Only whether timeoutMsec is null matters here. The delay is always 30 * 1000 = 30000
            // ms, after which the scan stops and every connection is released; an earlier
            // wake-up's timer is dropped, so it cannot end this one.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                Log.i(logTag, "scanLeDevice. disconnect after 30000 milliseconds")
                leScanner?.stopScan(scanCallback)
                disconnectAll()
            }, 30 * 1000L)
        } else {
            leScanner?.stopScan(scanCallback)
            leScanner?.startScan(scanFilters, scanSettings, scanCallback)
        }
    }

    internal class ScanCallbackApi20 : BluetoothAdapter.LeScanCallback {
        override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?) {
            // Advertisements without a scan record are ignored.
            scanRecord?.let { record ->
                //Prefix --> signature
                val signature = record.copyOfRange(2, 4)
                // copyOfRange excludes its end index, so this takes the five bytes at indices 4 to
                // 8 and decodes them as UTF-8, as the API 21 filter encodes the names.
                val tme1500VinBytes = record.copyOfRange(4, 9)
                val tme1500VinString = tme1500VinBytes.toString(Charsets.UTF_8)

                //In Android 20 ScanRecord is RAW. We need to parse and decode...
                val isPCM = (signature.first() == 0xFF.toByte()) and (signature.last() == 0xFF.toByte())
                val isInsideVrList = deviceNames.contains(tme1500VinString)

                // The name is removed even when the signature check fails, so a matching name
                // without the 0xFF 0xFF prefix is not retried for the rest of this scan.
                if (isInsideVrList) deviceNames.remove(tme1500VinString)

                if (isPCM and isInsideVrList) {
                    Log.d(logTag, "Device found: $device")
                    context.runOnUiThread { //connectGatt() is called on the UI thread
                        connectToGatt(device)
                    }
                }
            }
        }
    }

    /**
     * This function scans near connectable ble devices and tries to connect with them (works on Bluetooth devices with TARGET_SDK <= 20)
     */
    private fun scanLeDeviceApi20AndLower(bleScan: ScanCallbackApi20?, timeoutMsec: Int?) {
        checkInitialized()
        if (timeoutMsec != null) {
            bluetoothAdapter?.stopLeScan(bleScan)
            bluetoothAdapter?.startLeScan(bleScan)
            // Like the API 21 path, this ignores the timeoutMsec value, always waits 30000 ms and
            // drops an earlier wake-up's timer.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                Log.w(
                    logTag, "scanLeDeviceApi20AndLower. After 30000 milliseconds :: " +
                            "disconnectAll"
                )
                bluetoothAdapter?.stopLeScan(bleScan)
                disconnectAll()
            }, 30 * 1000L)
        } else {
            bluetoothAdapter?.stopLeScan(bleScan)
            bluetoothAdapter?.startLeScan(bleScan)
        }
    }

    private fun disconnectAddress(address: String) {
        Log.w(logTag, "disconnecting $address")

        // An address with no stored GATT is only logged, never treated as an error.
        connectedGatts[address]?.let {
            it.close()
        } ?: Log.w(logTag, "close: missing address $address")

        connectedGatts[address]?.let {
            it.disconnect()
        } ?: Log.w(logTag, "disconnect: missing address $address")
    }

    @SuppressLint("NewApi")
    @RequiresPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * This method is used to scan for the peripheral devices bonded with the PCM.
     * @param deviceNames A list of String representing the PCM units to be searched in the bluetooth scan.
     * @param callback A callback which returns only one ECGResult&lt;Outcome, String&gt; at a time. The returned object contains the name of a found PCM. The outcome is useful in case of errors.
     */
    fun wakeUpPCM(
        deviceNames: Array<String>,
        callback: (ECGResult<ECGConstants.Outcome, String>) -> Unit
    ) {
        checkInitialized()
        disconnectAll()
        // With an empty array, no scan starts and the callback is never called. The earlier
        // session has still been torn down by disconnectAll.
        if (deviceNames.isNotEmpty()) {
            this.deviceNames = Collections.synchronizedSet(deviceNames.toMutableSet())

            // The callback is replaced before the Bluetooth checks, so errors below go to the new
            // caller.
            wakeUpCallback = callback

            Log.i(logTag, "Searching for: ${this.deviceNames.toTypedArray().contentToString()}")
            if (null != bluetoothAdapter) {
                if (bluetoothAdapter?.isEnabled == false) {
                    val result = ECGConstants.Outcome()
                    result.code = ECGConstants.ErrorMessages.BT_IS_OFF_ERROR.code
                    result.description = ECGConstants.ErrorMessages.BT_IS_OFF_ERROR.description
                    wakeUpCallback?.invoke(ECGResult(result))
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        //The device names are matched against the manufacturerData field
                        scanFilters = deviceNames.map {
                            // There is one filter per name, and a result passes if any filter
                            // matches. It matches manufacturer data under id 0xFFFF against the
                            // name's UTF-8 bytes.
                            ScanFilter.Builder()
                                .setManufacturerData(0xFF_FF, it.toByteArray()).build()
                        }.toMutableList()
                        // The init block stores a BleScanCallback only on API 21 and above, which
                        // is the only branch where this cast runs.
                        doAsync { scanLeDevice(scanCallback as BleScanCallback, 30 * 1000) }
                    }
                    // This range and the one above do not overlap, so exactly one scan path
                    // starts.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                        doAsync {
                            scanLeDeviceApi20AndLower(
                                scanCallback as? ScanCallbackApi20,
                                30 * 1000
                            )
                        }
                    }
                }
            } else {
                val result = ECGConstants.Outcome()
                result.code = ECGConstants.ErrorMessages.BT_NOT_SUPPORTED_ERROR.code
                result.description = ECGConstants.ErrorMessages.BT_NOT_SUPPORTED_ERROR.description
                wakeUpCallback?.invoke(ECGResult(result))
            }
        }
    }

    /**
     * This method is used to scan for the peripheral devices bonded with the PCM.
     * @param deviceName A String representing the PCM unit to be searched in the bluetooth scan.
     * @param callback A callback which returns only one ECGResult&lt;Outcome, String&gt; at a time. The returned object contains the name of the found PCM. The outcome is useful in case of errors.
     */
    fun wakeUpPCM(
        deviceName: String,
        callback: (ECGResult<ECGConstants.Outcome, String>) -> Unit
    ) {
        // A single name is wrapped in a one-element array, so it follows the same scan path.
        wakeUpPCM(arrayOf(deviceName), callback)
    }

    /**
     * This method is used to wake up a PCM peripheral ble device.
     * @param devices An array of BluetoothDevice representing the PCM devices bonded with the Android Bluetooth.
     * @param callback A callback which returns only one ECGResult&lt;Outcome, String&gt; at a time. The returned object contains the name of the found PCM. The outcome is useful in case of errors.
     */
    fun wakeUpPCM(
        devices: Array<BluetoothDevice>,
        callback: (ECGResult<ECGConstants.Outcome, String>) -> Unit
    ) {
        checkInitialized()
        disconnectAll()
        wakeUpCallback = callback
        if (null != bluetoothAdapter) {
            if (bluetoothAdapter?.isEnabled == false) {
                val result = ECGConstants.Outcome()
                result.code = ECGConstants.ErrorMessages.BT_IS_OFF_ERROR.code
                result.description = ECGConstants.ErrorMessages.BT_IS_OFF_ERROR.description
                wakeUpCallback?.invoke(ECGResult(result))
            } else {
                // Known devices are connected directly without scanning. Each one reports through
                // the callback when its connection state changes.
                devices.forEach {
                    connectToGatt(it)
                }
            }
        } else {
            val result = ECGConstants.Outcome()
            result.code = ECGConstants.ErrorMessages.BT_NOT_SUPPORTED_ERROR.code
            result.description = ECGConstants.ErrorMessages.BT_NOT_SUPPORTED_ERROR.description
            wakeUpCallback?.invoke(ECGResult(result))
        }
    }

    /**
     * Get the singleton instance of WakeUpService.
     * @return The current instance.
     */
    fun getInstance(): WakeUpService = this
}
