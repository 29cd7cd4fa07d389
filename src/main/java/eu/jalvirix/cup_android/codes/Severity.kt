/*
 * Decodes upper-case severity names into constants. Lower-case or unknown input makes fromWireName
 * throw NoSuchElementException.
 */
package eu.jalvirix.cup_android.codes

enum class Severity(
    private val wireName: String
) {
    INFO("INFO"),
    WARNING("WARNING"),
    CRITICAL("CRITICAL");

    companion object {
        private val severityByName = values().associateBy(Severity::wireName)

        fun fromWireName(value: String) = severityByName.getValue(value)
    }
}
