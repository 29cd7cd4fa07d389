/*
 * Each track function turns its arguments into an event name and an optional detail and passes
 * them to record; reasons are logged only by their subclass's simple name.
 */
package eu.jalvirix.cup_android.auth

import timber.log.Timber

/**
 * Stand-in of the analytics service: each event is recorded through the app's logger (tag
 * "Analytics"); nothing is sent anywhere.
 */
object AnalyticsTracker {

    sealed class PairingFailureReason {
        class ServerErrorReason : PairingFailureReason()
    }

    sealed class RasRequestCancelReason {
        class CodeTimeout : RasRequestCancelReason()
        class CanceledByUser : RasRequestCancelReason()
        class DealerDenied : RasRequestCancelReason()
    }

    sealed class RasSessionEndReason {
        class DealerDisconnected : RasSessionEndReason()
        class DealerDown : RasSessionEndReason()
        class PcmError : RasSessionEndReason()
        class AbortedByUser : RasSessionEndReason()
    }

    private fun record(event: String, detail: Any? = null) {
        // With no detail the name is logged alone, otherwise as "name: detail"; trackLogin(true)
        // logs "Login: silent".
        Timber.tag("Analytics").i(if (detail == null) event else "$event: $detail")
    }

    private fun nameOf(reason: Any) = reason.javaClass.simpleName

    fun trackLogin(silent: Boolean) = record("Login", if (silent) "silent" else "interactive")

    fun trackRegistration(email: String) = record("Registration", email)

    fun trackPcmConnection() = record("PcmConnection")

    fun trackPcmDisconnection() = record("PcmDisconnection")

    fun trackDeleteEquipment(vin: String) = record("DeleteEquipment", vin)

    fun trackNewPairing(vin: String) = record("NewPairing", vin)

    /**
     * ServerErrorReason with vin V logs "PairingFailed: ServerErrorReason V".
     */
    fun trackPairingFailed(reason: PairingFailureReason, vin: String) = record("PairingFailed", "${nameOf(reason)} $vin")

    /**
     * A null vin means no detail, so only "Bonded" is logged.
     */
    fun trackBonded(vin: String?) = record("Bonded", vin)

    /**
     * Here a null vin is printed as text: reason r and no vin log "Unbonded: r null".
     */
    fun trackUnbonded(reason: String, vin: String?) = record("Unbonded", "$reason $vin")

    fun trackRasRequestCode() = record("RasRequestCode")

    fun trackRasSessionStart() = record("RasSessionStart")

    fun trackRasRequestCancel(reason: RasRequestCancelReason) = record("RasRequestCancel", nameOf(reason))

    fun trackRasSessionEnd(reason: RasSessionEndReason) = record("RasSessionEnd", nameOf(reason))
}
