/*
 * Decodes result-status strings to constants. Matching is case-sensitive, so "notApplicable"
 * resolves but "NotApplicable" makes fromWireName throw.
 */
package eu.jalvirix.cup_android.codes

enum class ResultStatus(
    val wireName: String
) {
    NOT_APPLICABLE("notApplicable"),
    SUCCESS("Success"),
    FAILED("Failed"),
    CANCELED("Canceled"),
    EXCEPTION("Exception");

    companion object {
        private val statusByName = values().associateBy(ResultStatus::wireName)

        fun fromWireName(value: String) = statusByName.getValue(value)
    }
}
