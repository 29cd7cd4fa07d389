/*
 * Turns BluetoothManager's bond broadcasts for one device into a suspending loop. An observer
 * forwards matching bond states into a channel. The loop decides from the current state and then
 * from each received one. The observer is added before the device's initial state is read, so a
 * change in between is queued rather than lost.
 */
package eu.jalvirix.cup_android.privacy

import android.bluetooth.BluetoothDevice
import java.util.Observable
import java.util.Observer
import kotlinx.coroutines.channels.Channel

/**
 * Watches the bond of one device until bonding ends: bonded (onBonded) or failed (onBondFailed
 * with the reason). A bond removed while no bonding is under way (an old bond being cleared) is
 * reported to onUnbondRequested, and the watch goes on.
 */
object BondStateWatcher {

    suspend fun watchBond(
        device: BluetoothDevice,
        onBonded: suspend (BluetoothDevice) -> Unit,
        onBondFailed: (String) -> Unit,
        onUnbondRequested: () -> Unit
    ) {
        // Unbounded, so trySend from the broadcast thread never fails for lack of room.
        val states = Channel<Int>(Channel.UNLIMITED)
        val observer = Observer { _: Observable?, arg: Any? ->
            if (arg is BluetoothManager.BondStateChange &&
                arg.device?.address.equals(device.address, ignoreCase = true)) {
                states.trySend(arg.bondState)
            }
        }
        BluetoothManager.addObserver(observer)
        try {
            var bonding = false
            // Starting from the current state, a device that is already bonded reports onBonded
            // without waiting.
            var state = device.bondState
            while (true) {
                when (state) {
                    BluetoothDevice.BOND_BONDED -> {
                        onBonded(device)
                        return
                    }
                    BluetoothDevice.BOND_BONDING -> bonding = true
                    // BOND_NONE only means failure after BOND_BONDING was seen. For example, NONE,
                    // BONDING, NONE reports failure, while NONE, BONDING, BONDED reports success.
                    BluetoothDevice.BOND_NONE -> if (bonding) {
                        onBondFailed("Bond failed for ${device.address}")
                        return
                    }
                }
                state = states.receive()
                // This check runs only for received states, never for the initial one; the loop
                // then waits again.
                if (state == BluetoothDevice.BOND_NONE && !bonding) onUnbondRequested()
            }
        } finally {
            // Runs on return, on an exception and on cancellation, so the observer never outlives
            // the watch.
            BluetoothManager.deleteObserver(observer)
        }
    }
}
