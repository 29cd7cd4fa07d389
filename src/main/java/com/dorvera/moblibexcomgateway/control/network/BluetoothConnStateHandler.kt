/*
 * Dispatches Bluetooth messages posted to an Android Handler by their `what` code, holding the
 * lock on the manager's connection state the whole time. A connection-state change updates the
 * manager's bluetoothDeviceManager and may report a pairing result, then passes the new state to
 * every registered listener. Connection done, error and lost messages report through
 * onConnectResponseReceived; only success waits PCM_STABILIZATION_DELAY on a Timer thread. Adapter
 * power-state changes are logged and passed to the listeners.
 */
package com.dorvera.moblibexcomgateway.control.network

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Message
import com.dorvera.moblibexcomgateway.control.network.NetworkManager.ConnectionState
import com.dorvera.moblibexcomgateway.control.network.NetworkManager.OnBluetoothDevicesManagerChange
import com.dorvera.moblibexcomgateway.interfaces.ECGConstants
import com.dorvera.moblibexcomgateway.interfaces.ECGResult
import java.util.Timer
import java.util.TimerTask

/**
 * A [Handler.Callback] related to bluetooth connection status change.
 *
 * @param manager A [NetworkManager] instance to provide [NetworkManager.onPairingResponseReceived],
 * [NetworkManager.onConnectResponseReceived], [NetworkManager.bluetoothDeviceManager] and such properties.
 */
internal class BluetoothConnStateHandler(
    private val manager: NetworkManager
) : Handler.Callback {

    /**
     * Returns true for every message, including unrecognised ones, so the Handler never runs its
     * own handleMessage for them.
     */
    override fun handleMessage(msg: Message): Boolean {
        // The lock is taken on whatever object mConnState refers to at entry, so only code
        // synchronizing on that same object is excluded.
        synchronized(manager.mConnState) {
            // msg.arg1 is used as an ordinal into ConnectionState.values(); for example, 0 picks
            // the first declared constant.
            if (msg.what == ECGConstants.AssertMessages.CONNECTION_STATE_CHANGE.code) {
                localDebugLog(
                    "${NetworkManager.TAG}::BTConnStateHandler",
                    "Connection connState changed ${ConnectionState.values()[msg.arg1]}"
                )

                // The branch is chosen from the manager's current mConnState, not from msg.arg1,
                // which only feeds the log and the listeners.
                when (manager.mConnState) {
                    ConnectionState.STATE_DISCONNECTED -> {
                        // On disconnect, the connected device is cleared before listeners hear
                        // about the change.
                        manager.bluetoothDeviceManager.updateConnectedDevice(null)
                    }
                    ConnectionState.STATE_BONDED -> {
                        // A null obj skips both the update and the callback. A non-device obj
                        // still clears the paired device and reports success with a null extra.
                        if (msg.obj != null) {
                            val device = if (msg.obj is BluetoothDevice) msg.obj as BluetoothDevice else null

                            manager.bluetoothDeviceManager.updatePairedDevice(newDevice = device)

                            manager.onPairingResponseReceived?.invoke(
                                ECGResult(
                                    outcome = ECGConstants.Outcome(
                                        ECGConstants.AssertMessages.ECG_SUCCESS
                                    ),
                                    extra = device
                                )
                            )
                        }
                    }
                    // Unbonding clears the paired device and reports a pairing error. The
                    // previously connected device is sent as extra, since the bond's device is not
                    // read from msg.obj here.
                    ConnectionState.STATE_UNBONDED -> {
                        manager.bluetoothDeviceManager.updatePairedDevice(newDevice = null)

                        manager.onPairingResponseReceived?.invoke(
                            ECGResult(
                                outcome = ECGConstants.Outcome().apply {
                                    code = ECGConstants.ErrorMessages.PAIRING_ERROR.code
                                    description = ""
                                },
                                extra = manager.bluetoothDeviceManager.previousConnectedDevice
                            )
                        )
                    }
                    else -> {}
                }
                // Notify every registered listener; listeners that fail are dropped.
                for (changeListener: OnBluetoothDevicesManagerChange in manager.listeners.values) {
                    // Only a NullPointerException thrown by a listener removes it; any other
                    // exception escapes the loop and the handler.
                    try {
                        changeListener.onBluetoothConnectionStatusChange(ConnectionState.values()[msg.arg1])
                    } catch (e: NullPointerException) {
                        localDebugLog(
                            "${NetworkManager.TAG}::BTConnStateHandler",
                            msg = "The listener is not valid any more, need to removeItem."
                        )
                        // Removes one entry whose value equals this listener from the manager's
                        // listener map.
                        manager.listeners.values.remove(changeListener)
                    }
                }
            } else if (msg.what == ECGConstants.AssertMessages.CONNECTION_DONE.code) {
                // The log casts msg.obj to BluetoothDevice before the type check below.
                localDebugLog(
                    "${NetworkManager.TAG}::BTConnStateHandler",
                    "Connection done ${(msg.obj as BluetoothDevice).name}"
                )
                if (msg.obj is BluetoothDevice) {
                    val device = msg.obj as BluetoothDevice
                    // The connected device is recorded at once, while the success callback is held
                    // back by the timer below.
                    manager.bluetoothDeviceManager.updateConnectedDevice(newDevice = device)

                    // run() executes on the Timer's own thread, after this method has returned and
                    // released the lock. A new Timer is created for each connect-done message.
                    val connectTask = object : TimerTask() {
                        override fun run() {
                            manager.onConnectResponseReceived?.invoke(
                                ECGResult(
                                    outcome = ECGConstants.Outcome(
                                        ECGConstants.AssertMessages.ECG_SUCCESS
                                    ),
                                    extra = device
                                )
                            )
                        }
                    }
                    // The connect response is delivered with a delay.
                    Timer().schedule(
                        connectTask,
                        NetworkManager.PCM_STABILIZATION_DELAY
                    )
                }
            } else if (msg.what == ECGConstants.ErrorMessages.CONNECTION_ERROR.code) {
                // Unlike success, an error is reported immediately and leaves
                // bluetoothDeviceManager unchanged.
                localDebugLog(
                    "${NetworkManager.TAG}::BTConnStateHandler",
                    "Connection ERROR ${(msg.obj as BluetoothDevice).name}"
                )
                if (msg.obj is BluetoothDevice) {
                    val device = msg.obj as BluetoothDevice
                    manager.onConnectResponseReceived?.invoke(
                        ECGResult(
                            outcome = ECGConstants.Outcome().apply {
                                code = ECGConstants.ErrorMessages.CONNECTION_ERROR.code
                                description = ECGConstants.ErrorMessages.CONNECTION_ERROR.description
                            },
                            extra = device
                        )
                    )
                }
            } else if (msg.what == ECGConstants.ErrorMessages.CONNECTION_LOST_ERROR.code) {
                // A lost connection is reported the same way as an error, with its own code and
                // description, and the connected device is not cleared here.
                localDebugLog(
                    "${NetworkManager.TAG}::BTConnStateHandler",
                    "Connection LOST ${(msg.obj as BluetoothDevice).name}"
                )
                if (msg.obj is BluetoothDevice) {
                    val device = msg.obj as BluetoothDevice
                    manager.onConnectResponseReceived?.invoke(
                        ECGResult(
                            outcome = ECGConstants.Outcome().apply {
                                code = ECGConstants.ErrorMessages.CONNECTION_LOST_ERROR.code
                                description = ECGConstants.ErrorMessages.CONNECTION_LOST_ERROR.description
                            },
                            extra = device
                        )
                    )
                }
            } else if (msg.what == ECGConstants.AssertMessages.BT_STATE_CHANGE.code) {
                // For this message, obj carries a boxed adapter state Int rather than a device.
                val state = msg.obj as Int

                // Suppresses the lint check for an incomplete switch over the adapter's int-def
                // states.
                @SuppressLint("SwitchIntDef")
                when (state) {
                    // A value outside these four states is not logged but is still forwarded to
                    // the listeners below.
                    BluetoothAdapter.STATE_OFF -> {
                        localDebugLog(tag = NetworkManager.TAG, msg = "Bluetooth state turned OFF")
                    }
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        localDebugLog(tag = NetworkManager.TAG, msg = "Bluetooth state is TURNING OFF")
                    }
                    BluetoothAdapter.STATE_ON -> {
                        localDebugLog(tag = NetworkManager.TAG, msg = "Bluetooth state turned ON")
                    }
                    BluetoothAdapter.STATE_TURNING_ON -> {
                        localDebugLog(tag = NetworkManager.TAG, msg = "Bluetooth state TURNING_ON")
                    }
                }
                // Notify every registered listener; listeners that fail are dropped.
                for (changeListener: OnBluetoothDevicesManagerChange in manager.listeners.values) {
                    try {
                        // Listeners receive the raw BluetoothAdapter state value, not a
                        // ConnectionState.
                        changeListener.onBluetoothStatusChange(state)
                    } catch (e: NullPointerException) {
                        localDebugLog(
                            tag = "${NetworkManager.TAG}::BTConnStateHandler",
                            msg = "The listener is not valid any more, need to removeItem."
                        )
                        manager.listeners.values.remove(changeListener)
                    }
                }
            } else {
                // Other codes are only logged and still count as handled.
                localDebugLog(tag = "${NetworkManager.TAG}::BTConnStateHandler", msg = "Message not handled!")
            }
            return true
        }
    }
}
