/*
 * Records whether the policy with the given id was accepted.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PolicyChoice(
    val id: Int,
    val accepted: Boolean
)
