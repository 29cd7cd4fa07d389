/*
 * Decodes session-status strings such as "Running" into constants. Any other string makes
 * fromWireName throw NoSuchElementException.
 */
package eu.jalvirix.cup_android.codes

enum class SessionStatus(
    val wireName: String
) {
    RUNNING("Running"),
    TERMINATED("Terminated"),
    IDLE("Idle");

    companion object {
        private val statusByName = values().associateBy(SessionStatus::wireName)

        fun fromWireName(value: String): SessionStatus = statusByName.getValue(value)
    }
}
