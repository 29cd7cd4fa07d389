/*
 * Turns event names received on the wire into EventType constants through a map built once from
 * wireName. Unknown names make fromWireName throw NoSuchElementException.
 */
package eu.jalvirix.cup_android.codes

enum class EventType(
    val wireName: String
) {
    CONNECTION_STATUS_CHANGED("connectionstatuschanged"),
    JOB_INFO_CHANGED("jobinfochanged"),
    RUNNING_JOBS_LIST_CHANGED("runningjobslistchanged"),
    REPORT_ACTIVITY_CHANGED("reportactivity");

    companion object {

        private val eventByName = values().associateBy(EventType::wireName)

        fun fromWireName(value: String) = eventByName.getValue(value)
    }
}
