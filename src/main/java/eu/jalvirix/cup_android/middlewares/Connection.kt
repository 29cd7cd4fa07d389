/*
 * Opens a connection to a Bluetooth device through the gateway's NetworkManager when constructed,
 * and after failures schedules reconnect attempts on a private handler thread. Connection results
 * arrive as callbacks that are routed to the current ConnectionListener. The initial listener
 * retries every 2 seconds for up to 10 seconds, and after the first success it is swapped for one
 * that retries every 10 seconds. The lock guards active and the listener callbacks, while
 * connected follows the process lifecycle and gates retries. shutdown stops the handler thread,
 * reports false to a still-pending init callback and notifies VehicleRepository.
 */
package eu.jalvirix.cup_android.middlewares

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.dorvera.moblibexcomgateway.control.network.NetworkManager
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import eu.jalvirix.cup_android.privacy.BluetoothManager
import eu.jalvirix.cup_android.privacy.isSameDevice
import eu.jalvirix.cup_android.privacy.toPair
import eu.jalvirix.cup_android.repository.VehicleRepository
import timber.log.Timber

/**
 * Keeps a connection to a bonded Bluetooth device, retrying while the app is in the foreground
 */
class Connection(
        val btDevice: BluetoothDevice,
        init: ((Boolean) -> Unit)? = null
) : LifecycleObserver {
    /**
     * Written from lifecycle callbacks on the main thread and read by the reconnect thread. It
     * starts false, so a retry that runs before the first ON_RESUME shuts the connection down.
     */
    @Volatile
    private var connected = false
    /**
     * Called at most once, with the outcome of the first connection, and then cleared.
     */
    private var init: ((Boolean) -> Unit)? = init
    /**
     * Set only by shutdown; once it is false, connection results and reconnect attempts are
     * ignored.
     */
    private var active = true
    private var connectionListener: ConnectionListener = InitialConnectionListener()
    private val lock = Object()
    /**
     * Runs on the handler thread, and holding the lock stops it from interleaving with disconnect
     * or with connection results.
     */
    private val reconnectTask = Runnable {
        synchronized(lock) {
            if (active) {
                Timber.d("Attempt to connect")
                connectToBondedDevice()
            } else {
                Timber.w("Connection is not active.")
            }
        }
    }
    private val handler: Handler

    init {
        val handlerThread = HandlerThread("Reconnect thread")
        handlerThread.start()
        handler = Handler(handlerThread.getLooper())

        VehicleRepository.onConnectionEvent(btDevice.address, true)
        networkManager.doConnect(arrayOf(btDevice.name), 0) { connectionResult: ECGResult<ECGConstants.Outcome, BluetoothDevice> ->
            synchronized(lock) {
                if (active) {
                    connectionListener.onConnectionResult(connectionResult.outcome.code, connectionResult.outcome.description)
                }
            }
        }
        onMainThread { ProcessLifecycleOwner.get().getLifecycle().addObserver(this) }
    }

    /**
     * ProcessLifecycleOwner takes observers on the main thread only, while connects and shutdowns
     * also start on background threads.
     */
    private fun onMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    private val bluetoothAdapter: BluetoothAdapter?
        get() = BluetoothAdapter.getDefaultAdapter()

    private val networkManager: NetworkManager
        get() = NetworkManager.getInstance()

    @OnLifecycleEvent(value = Lifecycle.Event.ON_RESUME)
    fun onForeground() {
        if (!connected) {
            connected = true
        }

    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_PAUSE)
    fun onBackground() {
        if (connected) {
            connected = false
        }
    }

    /**
     * Called only from reconnectTask, under the lock. It looks up the bonded device that matches
     * btDevice and reconnects to it by name; if none matches, it shuts down but leaves active
     * true.
     */
    private fun connectToBondedDevice() {
        if (!connected) {
            shutdown(false)
            return
        }
        if (!BluetoothManager.isEnabled) {
            Timber.w("BT is NOT enabled.")
            shutdown(false)
            return
        }
        val adapter = this.bluetoothAdapter
        if (adapter != null) {
            var bonded: BluetoothDevice? = null
            for (device in adapter.getBondedDevices()) {
                if (device.isSameDevice(btDevice.toPair())) {
                    bonded = device
                    break
                }
            }
            if (bonded != null) {
                Timber.d("Connecting to ------>> $bonded")
                VehicleRepository.onConnectionEvent(btDevice.address, true)
                networkManager.doConnect(arrayOf(bonded.name), 0) { connectionResult: ECGResult<ECGConstants.Outcome, BluetoothDevice> ->
                    synchronized(lock) {
                        if (active) {
                            connectionListener.onConnectionResult(connectionResult.outcome.code, connectionResult.outcome.description)
                        }
                    }
                }
                return
            }
            shutdown(true)
            return
        }

        Timber.w("BT adapter is null.")
    }

    fun disconnect() {
        synchronized(lock) {
            if (active) {
                shutdown(false)
            } else {
                Timber.d("Connection has just been closed!")
            }
        }
    }

    /**
     * isActive becomes the new value of active. It is false when called from disconnect, after
     * losing the foreground or with Bluetooth off, and true when no bonded match is found or the
     * initial attempts time out.
     */
    private fun shutdown(isActive: Boolean) {
        active = isActive
        handler.removeCallbacks(reconnectTask)
        handler.getLooper().quit()
        onMainThread { ProcessLifecycleOwner.get().lifecycle.removeObserver(this) }
        if (init != null) {
            init!!.invoke(false)
        }
        init = null
        VehicleRepository.onConnectionEvent(btDevice.address)
    }

    internal abstract inner class ConnectionListener : (Int, String) -> Unit {
        open fun onConnectionResult(code: Int, description: String) {
            // A success reports the connection to VehicleRepository and lets the subclass react.
            // The three loss or error codes lead to a retry only while the app is in the
            // foreground and Bluetooth is on, and any other code is only logged.
            if (code == ECGConstants.AssertMessages.ECG_SUCCESS.code) {
                Timber.d("Connected")
                VehicleRepository.onConnectionEvent(btDevice.address, isConnected = true)
                onConnected()
            } else if (code == ECGConstants.ErrorMessages.MAXIMUM_ATTEMPTS_REACHED_ERROR.code
                    || code == ECGConstants.ErrorMessages.CONNECTION_LOST_ERROR.code
                    || code == ECGConstants.ErrorMessages.CONNECTION_ERROR.code) {
                Timber.d("Connection lost or connection error")
                if (!connected) {
                    shutdown(false)
                    return
                }
                if (!BluetoothManager.isEnabled) {
                    Timber.w("BT is NOT enabled.")
                    shutdown(false)
                    return
                }
                onConnectionLost()
            } else {
                Timber.e("$code: $description")
            }
        }

        /**
         * Lets a listener be passed wherever a plain (Int, String) -> Unit function is expected.
         */
        override fun invoke(code: Int, description: String) {
            onConnectionResult(code, description)
        }

        protected abstract fun onConnectionLost()

        protected open fun onConnected() {
        }
    }

    internal inner class InitialConnectionListener : ConnectionListener() {
        private val startTime: Long = System.currentTimeMillis()

        /**
         * After the first success, later losses go to RetryConnectionListener, and the init
         * callback receives true.
         */
        override fun onConnected() {
            connectionListener = RetryConnectionListener()
            if (init != null) {
                init!!.invoke(true)
            }
            init = null
        }

        override fun onConnectionLost() {
            handler.removeCallbacks(reconnectTask)
            // startTime is taken when this listener is created during construction. For example, a
            // loss 4 seconds later schedules another attempt in 2 seconds, while a loss 11 seconds
            // later gives up.
            if (System.currentTimeMillis() - startTime > 10000) {
                Timber.w("Connection: time out")
                shutdown(true)
            } else {
                handler.postDelayed(reconnectTask, 2000)
            }
        }
    }

    internal inner class RetryConnectionListener : ConnectionListener() {
        override fun onConnectionLost() {
            // Removing the pending task first keeps only one attempt queued, even when several
            // losses arrive in a row.
            handler.removeCallbacks(reconnectTask)
            handler.postDelayed(reconnectTask, 10000)
        }
    }

    /**
     * The callback runs while the lock is held, so it never sees active midway through a
     * disconnect or a connection result.
     */
    fun queryActive(callback: (Boolean) -> Unit) {
        synchronized(lock) {
            callback.invoke(active)
        }
    }
}
