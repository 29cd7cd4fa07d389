/*
 * Each call logs one line built from the event subclass's simple name and the vin.
 */
package eu.jalvirix.cup_android.analytics

import timber.log.Timber

/**
 * Stand-in of the analytics service for the pairing wizard's failures: each event is recorded
 * through the app's logger (tag "Analytics"); nothing is sent anywhere.
 */
object PairingAnalytics {

    sealed class Event {
        class DeviceNotReady : Event()
        class InterruptedByDevice : Event()
        class PairingError : Event()
        class PairingTimeout : Event()
        class UnexpectedStatus : Event()
    }

    fun track(event: Event, vin: String) {
        // For DeviceNotReady and vin V, the line is "PairingDeviceNotReady: V".
        Timber.tag("Analytics").i("Pairing${event.javaClass.simpleName}: $vin")
    }
}
