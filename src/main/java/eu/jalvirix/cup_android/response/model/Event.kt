/*
 * Groups an event's category and type with the RasStatus snapshot it carries.
 */
package eu.jalvirix.cup_android.response.model

import eu.jalvirix.cup_android.codes.EventCategory
import eu.jalvirix.cup_android.codes.EventType

data class Event(val type: EventCategory,
                 val name: EventType,
                 val data: RasStatus)
