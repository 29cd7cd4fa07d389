/*
 * Counts the steps of a multi-step process and exposes the count as read-only LiveData. advance is
 * synchronized and builds each value on the last posted one rather than on progress.value. This
 * way, several calls made before the main thread applies them still add up. With PAIRING, each
 * milestone adds exactly one.
 */
package eu.jalvirix.cup_android.protocol

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import timber.log.Timber
import kotlin.math.roundToInt

class ProgressTracker(private val progressType: ProgressType) {

    enum class ProgressType {
        PAIRING
    }

    open class StepDescription(val message: String)

    sealed class Milestone(msg: String) : StepDescription(msg) {
        class BluetoothEnabled:             Milestone("BT enabled")
        class LocationPermissionGranted:    Milestone("Location permission granted")
        class LocationServiceRunning:       Milestone("Location service running")
        class DeviceFound:                  Milestone("Device found via scan")
        class DeviceBonded:                 Milestone("Device is Bonded")
        class DeviceConnected:              Milestone("Device is connected")
    }

    /**
     * This matches the six Milestone subclasses. advance does not clamp, so a seventh call would
     * post 7.
     */
    val totalSteps = 6
    private val progress = MutableLiveData(0)
    /**
     * The identity map lets observers read progress without gaining access to postValue.
     */
    val liveProgress: LiveData<Int> = Transformations.map(progress) { it }
    // The last value posted: progress.value lags behind postValue until the main thread applies it
    private var posted = 0

    @Synchronized
    fun advance(description: StepDescription) {
        progress.postValue(
            if (isPairing()) {
                // For example, if posted is 2, this posts 3.
                val nextValue = posted + 1
                Timber.d("Progress: [$nextValue, ${description.message}]")
                nextValue
            } else {
                val fractionalStep = posted.toFloat() + 1000f / totalSteps.toFloat()
                Timber.d("Progress: [$fractionalStep, ${description.message}]")
                fractionalStep.roundToInt()
            }.also { posted = it })
    }

    private fun isPairing(): Boolean {
        // This when has no else branch, so adding a ProgressType fails compilation until it is
        // handled here.
        return when (progressType) {
            ProgressType.PAIRING -> true
        }
    }
}
