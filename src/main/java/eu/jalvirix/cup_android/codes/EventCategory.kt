/*
 * Maps the wire string "event" to its enum constant; fromWireName throws NoSuchElementException
 * for any other string.
 */
package eu.jalvirix.cup_android.codes

enum class EventCategory(
    private val wireName: String
) {
    EVENT("event");

    companion object {

        private val categoryByName = values().associateBy(EventCategory::wireName)

        fun fromWireName(value: String): EventCategory = categoryByName.getValue(value)
    }
}
