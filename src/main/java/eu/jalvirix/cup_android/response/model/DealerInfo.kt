/*
 * Holds a dealer's name, the payload of a dealer response.
 */
package eu.jalvirix.cup_android.response.model

data class DealerInfo(val dealerName: String)
