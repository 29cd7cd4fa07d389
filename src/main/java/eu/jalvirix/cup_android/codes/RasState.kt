/*
 * Decodes RAS state names from the wire into constants through a map built once from wireName.
 * Matching is exact and case-sensitive, and unknown names make fromWireName throw
 * NoSuchElementException.
 */
package eu.jalvirix.cup_android.codes

enum class RasState(
    private val wireName: String
) {
    NO_CONNECTION("NoConnection"),
    CHECK_INITIAL_CONDITION("CheckInitialCondition"),
    REQUESTING_ACCESS_CODE("RequestingAccessCode"),
    WAITING_FOR_TECHNICIAN_TO_JOIN("WaitingForTechnicianToJoin"),
    ACCEPT_OR_DENY_DEALER("AcceptOrDenyDealer"),
    SESSION_RUNNING("SessionRunning"),
    RECONNECTING("Reconnecting"),
    RAS_PROCESS_EXCEPTION("RasProcessException"),
    INITIALIZING_RAS_APPLICATION("InitializingRasApplication");

    companion object {
        private val stateByName = values().associateBy(RasState::wireName)

        fun fromWireName(value: String) = stateByName.getValue(value)
    }
}
