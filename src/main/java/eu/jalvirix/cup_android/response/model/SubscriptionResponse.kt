/*
 * Reports a subscription reply's id, error code and state as a plain string.
 */
package eu.jalvirix.cup_android.response.model

data class SubscriptionResponse(val id: Int,
                                val errorCode: Int,
                                val state: String)
