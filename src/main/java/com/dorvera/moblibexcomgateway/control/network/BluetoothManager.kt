/*
 * Holds at most one live link in socket and output, and every path keys off that pair. connect
 * closes the old link before opening a new one. A reader thread runs only while socket still
 * points at its own socket, so a replaced or stopped link never reports itself lost. Connect
 * failures and read failures both go through scheduleReconnect, whose one-shot timer calls connect
 * again, and that call can reschedule in turn.
 */
package com.dorvera.moblibexcomgateway.control.network

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper
import app.frame.FrameEncoder
import app.frame.FrameReader
import com.dorvera.moblibexcomgateway.control.network.NetworkManager.ConnectionState
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import java.io.OutputStream
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * The Bluetooth transport: one RFCOMM link to the gateway at a time. Each message goes out as one
 * frame (app.frame); a reader thread hands each received payload to [ResponseManager] on the main
 * thread. Link events reach [connStateHandler] as CONNECTION_DONE / CONNECTION_ERROR /
 * CONNECTION_LOST_ERROR with the device as obj, and [NetworkManager.mConnState] follows the link.
 */
class BluetoothManager(private val connStateHandler: Handler, private val pingType: NetworkManager.PingType) {

    enum class BluetoothAdapterState {
        STATE_SCANNING,
        STATE_SCAN_STOPPED,
        STATE_SCAN_ENDED
    }

    var mBtAdapterState: BluetoothAdapterState = BluetoothAdapterState.STATE_SCAN_ENDED

    /**
     * Bound to the main looper, so ConnectedThreadCallback handles the payloads the reader thread
     * posts there, in the order the frames were read.
     */
    private val packetHandler = Handler(Looper.getMainLooper(), ConnectedThreadCallback)
    /**
     * Milliseconds between a failed or lost link and the next attempt: 7000 means 7 seconds.
     */
    private var reconnectInterval = 7000L
    private var reconnectTimer: Timer? = null
    /**
     * These three are read by the reader and timer threads while connect, stop and write change
     * them on other threads.
     */
    @Volatile private var autoReconnect = false
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var output: OutputStream? = null

    /**
     * Only timers armed after this call use the new value; a pending attempt keeps the delay it
     * was scheduled with.
     */
    fun setCustomReconnectInterval(interval: Long) {
        reconnectInterval = interval
    }

    /**
     * Opens the link to [device] (blocking; callers run it off the main thread), replacing any
     * earlier one. With [autoReconnect], a failed or lost link is tried again every reconnect
     * interval until [stop].
     */
    fun connect(device: BluetoothDevice, autoReconnect: Boolean) {
        // Clearing socket first makes the earlier reader thread see a different socket and end
        // without a lost report.
        closeLink()
        this.autoReconnect = autoReconnect
        val manager = NetworkManager.getInstance()
        manager.mConnState = ConnectionState.STATE_CONNECTING
        val newSocket = try {
            // discovery slows the connection down
            BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
            // also hands back the socket only after connect() succeeded; a refused or timed-out
            // attempt throws into the catch below.
            device.createRfcommSocketToServiceRecord(SERVICE_UUID).also { it.connect() }
        } catch (e: Exception) {
            "Connection to ${device.address} failed: $e".loge()
            manager.mConnState = ConnectionState.STATE_DISCONNECTED
            connStateHandler.obtainMessage(ECGConstants.ErrorMessages.CONNECTION_ERROR.code, device).sendToTarget()
            scheduleReconnect(device)
            return
        }
        // socket must be set before the reader starts, because a reader that saw the old value
        // would skip its loop and exit silently.
        socket = newSocket
        output = newSocket.outputStream
        manager.mConnState = ConnectionState.STATE_CONNECTED
        ReaderThread(newSocket, device).start()
        connStateHandler.obtainMessage(ECGConstants.AssertMessages.CONNECTION_DONE.code, device).sendToTarget()
    }

    /** Closes the link on purpose: no CONNECTION_LOST report and no reconnection. */
    fun stop() {
        // Cleared before the timer is cancelled, so a timer task that is already firing finds it
        // false and skips connect.
        autoReconnect = false
        reconnectTimer?.cancel()
        closeLink()
        NetworkManager.getInstance().mConnState = ConnectionState.STATE_DISCONNECTED
    }

    /** Starts bonding with [device]; the outcome arrives as a bond state broadcast. */
    fun doBondDevice(device: BluetoothDevice) {
        val manager = NetworkManager.getInstance()
        manager.mConnState = ConnectionState.STATE_BONDING
        // createBond returns false when bonding cannot start; on true the state stays
        // STATE_BONDING here.
        if (!device.createBond()) {
            manager.mConnState = ConnectionState.STATE_UNBONDED
        }
    }

    /**
     * Sends [bytes] as one frame and tells [handler] WRITE_OK or WRITE_KO. This runs under the lock
     * that handling a received packet takes, so the acknowledgement always comes before the reply.
     */
    fun write(handler: ResponseManager.GenericResponseHandler, bytes: ByteArray) {
        synchronized(ResponseManager) {
            val (code, description) = try {
                // With no link open, output is null, and the NullPointerException lands in the
                // catch as WRITE_KO like any I/O failure.
                output!!.apply {
                    write(FrameEncoder.encode(bytes))
                    flush()
                }
                ECGConstants.AssertMessages.WRITE_OK.let { it.code to it.description }
            } catch (e: Exception) {
                ECGConstants.ErrorMessages.WRITE_KO.let { it.code to it.description }
            }
            handler.handle(ECGResult(ECGConstants.Outcome().also { it.code = code; it.description = description }))
        }
    }

    private fun closeLink() {
        // Returns when no link is open, so a second call does nothing.
        val oldSocket = socket ?: return
        socket = null
        output = null
        // Closing the streams makes a read blocked in FrameReader fail, which ends the reader
        // thread; the first exception skips the remaining closes and is only logged.
        try {
            oldSocket.outputStream.close()
            oldSocket.inputStream.close()
            oldSocket.close()
        } catch (e: Exception) {
            "Closing the link: $e".loge()
        }
    }

    private fun scheduleReconnect(device: BluetoothDevice) {
        if (!autoReconnect) return
        // A fresh Timer each time, because a cancelled Timer takes no new tasks; cancelling the
        // old one keeps at most one attempt pending.
        reconnectTimer?.cancel()
        reconnectTimer = Timer("ECG-BT-reconnect", true).apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // Checked again because stop may have run after scheduling; connect then
                    // blocks this timer thread.
                    if (autoReconnect) connect(device, true)
                }
            }, reconnectInterval)
        }
    }

    /** Reads frames until the link ends; a link that ends without [stop] is reported lost. */
    private inner class ReaderThread(private val linkSocket: BluetoothSocket, private val device: BluetoothDevice) : Thread("ECG-BT-reader") {
        init {
            isDaemon = true
        }

        override fun run() {
            try {
                val reader = FrameReader(linkSocket.inputStream, 1024, 4096)
                // Identity check: once connect or stop clears or replaces socket, the loop ends at
                // the next frame or read failure.
                while (socket === linkSocket) {
                    val frame = reader.readFrame()
                    // Copies the frame's remaining bytes into an array that the message owns.
                    val payload = ByteArray(frame.remaining()).also { frame.get(it) }
                    packetHandler.obtainMessage(0, payload).sendToTarget()
                }
            } catch (e: Exception) {
                // FrameReader ends a closed stream with an EOFException
                "Reader stopped: $e".logi()
            }
            // True only when the link dropped by itself; after stop or a new connect, socket no
            // longer matches and nothing is reported.
            if (socket === linkSocket) {
                closeLink()
                NetworkManager.getInstance().mConnState = ConnectionState.STATE_DISCONNECTED
                connStateHandler.obtainMessage(ECGConstants.ErrorMessages.CONNECTION_LOST_ERROR.code, device).sendToTarget()
                scheduleReconnect(device)
            }
        }
    }

    companion object {
        /** The gateway's RFCOMM service: the Serial Port Profile. */
        val SERVICE_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
