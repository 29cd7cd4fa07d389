/*
 * Turns the system's Bluetooth broadcasts into observer notifications and wraps the adapter calls
 * the app uses. A receiver registered in init wraps each broadcast as a BondStateChange or a
 * BluetoothStateChange and passes it to every observer added through Observable, such as
 * BondStateWatcher, which filters by type and device. The adapter is looked up on each access and
 * may be null, so every adapter call tolerates null. scanFor registers its own short-lived
 * receiver and removes it when the scan ends.
 */
package eu.jalvirix.cup_android.privacy

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import eu.jalvirix.cup_android.CupApp
import eu.jalvirix.cup_android.middlewares.MpmNetwork
import timber.log.Timber
import java.util.Observable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The phone's Bluetooth: an Observable of the bond and adapter state changes the system
 * broadcasts, and the operations the app needs on the adapter and its devices.
 */
@SuppressLint("MissingPermission")
object BluetoothManager : Observable() {

    /**
     * device is null when the broadcast lacks EXTRA_DEVICE; bondState falls back to BOND_NONE when
     * the extra is missing.
     */
    class BondStateChange(val device: BluetoothDevice?, val bondState: Int)

    /**
     * state falls back to BluetoothAdapter.ERROR when the broadcast carries no EXTRA_STATE.
     */
    class BluetoothStateChange(val state: Int)

    /**
     * The upper bound on one scanFor call: 30 seconds.
     */
    private const val SCAN_TIMEOUT_MS = 30_000L

    /**
     * Fetched on every access; null on a device without Bluetooth.
     */
    private val adapter: BluetoothAdapter?
        get() = BluetoothAdapter.getDefaultAdapter()

    /**
     * Runs once, when the object is first accessed, so broadcasts sent before that are not seen.
     */
    init {
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        CupApp.instance.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Any action other than a bond change must be the adapter state change, since the
                // filter holds only those two actions.
                val change = if (intent.action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                    BondStateChange(
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
                        intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                    )
                } else {
                    BluetoothStateChange(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
                }
                // java.util.Observable ignores notifyObservers unless setChanged was called first.
                setChanged()
                notifyObservers(change)
            }
        }, filter)
    }

    /**
     * false when there is no adapter.
     */
    val isEnabled: Boolean
        get() = adapter?.isEnabled == true

    /**
     * With no adapter this reports STATE_OFF, the same as a switched-off adapter.
     */
    fun btState(): Int = adapter?.state ?: BluetoothAdapter.STATE_OFF

    /**
     * Asks the user to turn Bluetooth on; the answer reaches the activity's onActivityResult.
     */
    fun requestEnable(activity: Activity?, requestCode: Int) {
        activity?.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode)
    }

    /**
     * Addresses are compared without case, so "aa:bb:cc:dd:ee:ff" matches "AA:BB:CC:DD:EE:FF".
     * With no adapter or no bonded set, the result is false.
     */
    fun isBonded(macAddress: String): Boolean =
        adapter?.bondedDevices?.any { it.address.equals(macAddress, ignoreCase = true) } == true

    /**
     * The regex must match the whole name; a null name is false.
     */
    fun matchesDeviceName(name: String?): Boolean = name != null && MpmNetwork.deviceNameRegex.matches(name)

    /**
     * Starts bonding; false when the system refuses to start it.
     */
    fun pairWith(device: BluetoothDevice): Boolean = device.createBond()

    /**
     * removeBond is hidden from apps, so it is reached by reflection.
     */
    fun removeBond(device: BluetoothDevice) {
        try {
            // Any failure, such as a missing method or an error inside the call, is only logged at
            // debug level, and the caller gets no signal.
            device.javaClass.getMethod("removeBond").invoke(device)
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * Discovers devices until the one with the given address is found (or discovery ends, or
     * times out: null).
     */
    fun scanFor(macAddress: String, scope: CoroutineScope, tag: String): Deferred<BluetoothDevice?> = scope.async {
        // Only the first complete takes effect, so later FOUND or DISCOVERY_FINISHED broadcasts
        // after a match are ignored.
        val found = CompletableDeferred<BluetoothDevice?>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        Timber.tag(tag).d("Found ${device?.address}")
                        // Addresses are compared without case; a broadcast without a device never
                        // matches.
                        if (device?.address.equals(macAddress, ignoreCase = true)) found.complete(device)
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> found.complete(null)
                }
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // The receiver is registered before discovery starts, so early results are not missed.
        CupApp.instance.registerReceiver(receiver, filter)
        try {
            // With no adapter, no discovery runs and nothing completes found, so the wait lasts
            // the full 30 seconds and yields null.
            adapter?.startDiscovery()
            // Its value is the Deferred's result: the device, null when discovery ends, or null on
            // timeout.
            withTimeoutOrNull(SCAN_TIMEOUT_MS) { found.await() }
        } finally {
            // The finally block also runs when the scope is cancelled, so discovery stops and the
            // receiver is removed in every case.
            adapter?.cancelDiscovery()
            CupApp.instance.unregisterReceiver(receiver)
        }
    }
}
