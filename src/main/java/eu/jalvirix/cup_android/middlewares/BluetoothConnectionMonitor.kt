/*
 * Keeps one connected flag fed by MpmNetwork connection callbacks and republishes each change to
 * java.util.Observer subscribers, tracking an analytics event for every connect and disconnect.
 * Its init block runs on first access of the singleton: it registers a bond-state receiver on the
 * application context and adds itself as a MpmNetwork listener. Bluetooth being switched on
 * triggers MpmNetwork.reconnectIfForeground, and discovery callbacks are ignored.
 */
package eu.jalvirix.cup_android.middlewares

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcelable
import com.dorvera.moblibexcomgateway.control.network.NetworkManager
import eu.jalvirix.cup_android.CupApp
import eu.jalvirix.cup_android.auth.AnalyticsTracker
import eu.jalvirix.cup_android.privacy.toPair
import timber.log.Timber
import java.util.Observable
import java.util.Observer

object BluetoothConnectionMonitor : Observable(), NetworkManager.OnBluetoothDevicesManagerChange {

    /**
     * Starts false, so a first disconnected report fires nothing.
     */
    private var connected = false
        private set(value) {
            // Repeated reports of the same state neither notify nor track twice. setChanged must
            // come before notifyObservers, which does nothing while the changed flag is clear.
            if (this.connected != value) {
                field = value
                this.setChanged()
                this.notifyObservers(this.connected)
                Timber.d("isConnected --> " + this.connected)
                if (this.connected) {
                    AnalyticsTracker.trackPcmConnection()
                } else {
                    AnalyticsTracker.trackPcmDisconnection()
                }
            }
        }

    /**
     * Declared above init so it already exists when init registers it. It only logs bonding of
     * devices whose name matches MpmNetwork.deviceNameRegex.
     */
    private val bondStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                val device = intent.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE) as? BluetoothDevice
                if (device != null) {
                    // A missing extra yields -1 and lands in the else branch.
                    when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                        BluetoothDevice.BOND_NONE -> {
                            if (device.name?.matches(MpmNetwork.deviceNameRegex) == true) {
                                Timber.d("Bond none device: ${device.toPair()}")
                            }
                        }
                        BluetoothDevice.BOND_BONDED -> {
                            if (device.name?.matches(MpmNetwork.deviceNameRegex) == true) {
                                Timber.d("Bonded device: ${device.toPair()}")
                            }
                        }
                        else -> {
                            // do nothing
                        }
                    }
                }
            }
        }
    }

    init {
        val context = CupApp.context.applicationContext
        val intentFilter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        context.registerReceiver(bondStateReceiver, intentFilter)
        MpmNetwork.registerListener(this)
    }

    /**
     * Hands the current state to each new observer at once, so it need not wait for the next
     * change.
     */
    override fun addObserver(o: Observer?) {
        super.addObserver(o)
        o?.update(this, this.connected)
    }

    override fun onBluetoothConnectionStatusChange(newState: NetworkManager.ConnectionState) {
        Timber.d(newState.name)
        // Only these two states touch the flag; any other state is just logged.
        when (newState) {
            NetworkManager.ConnectionState.STATE_CONNECTED -> this.connected = true
            NetworkManager.ConnectionState.STATE_DISCONNECTED -> this.connected = false
            else -> {
                // do nothing
            }
        }
    }

    override fun onDiscoveryStarted() {
        // empty method
    }

    override fun onDiscoveryFinished() {
        // empty method
    }

    override fun onNewDeviceDiscovered(device: BluetoothDevice) {
        // empty method
    }

    override fun onBluetoothStatusChange(status: Int) {
        when (status) {
            BluetoothAdapter.STATE_ON -> {
                Timber.d("Bluetooth on")
                MpmNetwork.reconnectIfForeground()
            }
            BluetoothAdapter.STATE_OFF -> Timber.d("Bluetooth off")
            else -> Timber.d("Bluetooth state: $status")
        }
    }
}
