package eu.jalvirix.cup_android.view_model

import android.bluetooth.BluetoothDevice
import androidx.arch.core.util.Function
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.auth.AnalyticsTracker
import eu.jalvirix.cup_android.models.api.OperationId
import eu.jalvirix.cup_android.middlewares.MpmNetwork
import eu.jalvirix.cup_android.privacy.BondStateWatcher
import eu.jalvirix.cup_android.protocol.ProgressTracker
import eu.jalvirix.cup_android.repository.VehicleRepository
import f.t
import h.a.a_2
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody

class WizardViewModel {

//    ProgressTracker stuff
    private object PairingStateProvider : () -> ProgressTracker {
        /**
         * Each call builds a fresh PAIRING tracker.
         */
        override fun invoke() = ProgressTracker(ProgressTracker.ProgressType.PAIRING)
    }

    private object IdentityFunction : Function<Int, Int> {
        /**
         * Returns the input unchanged, null included.
         */
        override fun apply(input: Int?): Int? {
            return input
        }
    }

    private suspend fun pairingCoroutine(operationId: OperationId, vin: String) = pairVehicle(vin, operationId.operationId)

    private fun handleBondResult(success: Boolean, macAddress: String, vin: String) {
        if (success) {
            AnalyticsTracker.trackNewPairing(vin)
            setWizardPage(4)
            handleMacAddress(macAddress)
        } else {
            val failureReason = AnalyticsTracker.PairingFailureReason.ServerErrorReason()
            AnalyticsTracker.trackPairingFailed(failureReason, vin)
            showOfflineDialogFor()
            showSyncErrorDialogFor()
        }
    }

    private suspend fun stopPairingCoroutine(job: PairingJob) {
        var resp: t<ResponseBody>? = null
        // Errors while stopping the pairing are only logged, no dialog is shown.
        val showErrorDialogs = false

        try {
            resp = pairingRepository.stopPairing(
                job.vin,
                job.operationId ?: "???"
            )

            if (resp.b() == 500 && showErrorDialogs) {
                showServerErrorDialog()
            }
        } catch (exception: SocketTimeoutException) {
            a_2.a(exception)
            if (showErrorDialogs) {
                showServiceErrorDialog()
            }
        } catch (exception: ConnectException) {
            a_2.a(exception)
            if (showErrorDialogs) {
                showOfflineNetworkDialog()
            }
        } catch (exception: Exception) {
            a_2.a(exception)
            if (showErrorDialogs) {
                logQueueState()
            }
        }

        // resp stays null when the call threw, so the log then prints null.
        a_2.a("Stop pairing resp ${resp?.a()}")
        // Every exception from the stop call is caught, so the job is always cleared, even when
        // stopping failed.
        setPairingJob(null)
    }

    /**
     * This method implements the "step 6" of the Pairing procedure:
     * it waits for the device to bond, then connects to the bonded device.
     */
    private suspend fun bondWatcher(device: BluetoothDevice?) {
        // Throws NullPointerException if no device is passed.
        BondStateWatcher.watchBond(device!!, onBonded = { bonded ->
            bondedDevice(device, bonded)
        }, onBondFailed = {
            onBondFail(device, it)
        }, onUnbondRequested = {
        })
    }

    private suspend fun bondedDevice(device: BluetoothDevice, bonded: BluetoothDevice) {
        val vehicle = VehicleRepository.loadVehicle(device.address)
        a_2.a("___PAIRING_PROCEDURE___")
            .a("#6.2 Bonded! (vehicle: $vehicle)")

        AnalyticsTracker.trackBonded(vehicle?.vin)

        eventDispatcher.advance(ProgressTracker.Milestone.DeviceBonded())
        logPairingMessage("Bonded and inserted into DB. Trying to connect...")

        // Waits two seconds after the DeviceBonded milestone before connecting.
        delay(2000L)

        MpmNetwork.connect(bonded) { success ->
            setPairingJob(null)
            // Posted on both outcomes: the first value is true only on failure, so a successful
            // connect clears the error flag. The pairing job is cleared before the result is
            // checked.
            errorState.postValue(Pair(!success, R.string.pairing_error_pcm_connection_failed))
            if (success) {
                eventDispatcher.advance(ProgressTracker.Milestone.DeviceConnected())
                // Blocks the callback's thread for one second before switching to page 5.
                runBlocking {
                    delay(1000L)
                    setWizardPage(5)
                }
            }
        }
    }

    private fun onBondFail(device: BluetoothDevice, reason: String) {
        a_2.a("___PAIRING_PROCEDURE___")
            .a("#6.3 Bond fail..")

        // Fire-and-forget, not tied to this object's lifetime; the error state below is posted
        // before this lookup finishes.
        GlobalScope.launch {
            // Best effort lookup of the vehicle, only used for tracking
            val vForLog = VehicleRepository.loadVehicle(device.address)
            AnalyticsTracker.trackUnbonded(reason, vForLog?.vin)
        }
        logPairingMessage("on bond None")
        errorState.postValue(Pair(true, R.string.pairing_error_generic))
    }
}
