/*
 * Decodes failure-reason strings from the wire into FailureReason constants. Names missing from
 * the map do not throw. Instead fromWireName returns UNKNOWN_REASON and stores the unrecognised
 * string in its detail field.
 */
package eu.jalvirix.cup_android.codes

enum class FailureReason(
    private val wireName: String,
    var detail: String? = null
) {
    NOT_APPLICABLE("NotApplicable"),
    SUBSCRIPTION_NOT_ACTIVE("SubscriptionNotActive"),
    VEHICLE_NOT_SAFE("VehicleNotSafe"),
    VEHICLE_NOT_SAFE_KEY_OFF("VehicleNotSafe_keyOff"),
    VEHICLE_NOT_SAFE_ENGINE_ON("VehicleNotSafe_engineOn"),
    LOW_BATTERY("LowBattery"),
    LOW_MODEM_SIGNAL("LowModemSignal"),
    DEALER_DISCONNECTED("DealerDisconnected"),
    RAS_CONNECTION_FAILED("RasConnectionFailed"),
    RAS_AUTHENTICATION_FAILED("RasAuthenticationFailed"),
    RAS_START_FAILED("RasStartFailed"),
    RAS_NOT_CONNECTED_TO_BRIDGE("RasNotConnectedToBridge"),
    ACCESS_CODE_TIMEOUT_EXCEPTION("AccessCodeTimeOutExpired"),
    DEALER_DOWN("DealerDown"),
    RT_SERVER_NOT_RESPONDING("RTServerNotResponding"),
    RAS_APP_NOT_RESPONDING("RASAppNotResponding"),
    GENERIC_INTERNAL_ERROR("GenericInternalError"),
    UNKNOWN_REASON("__UnknownReason");

    companion object {
        private val reasonByName = values().associateBy(FailureReason::wireName)

        fun fromWireName(value: String): FailureReason =
            try {
                reasonByName.getValue(value)
            } catch (e: NoSuchElementException) {
                // For example, "Foo" yields UNKNOWN_REASON with detail "Foo". Enum constants are
                // singletons, so every holder of UNKNOWN_REASON sees the detail from the latest
                // unrecognised name.
                UNKNOWN_REASON.apply { detail = value }
            }
    }
}
