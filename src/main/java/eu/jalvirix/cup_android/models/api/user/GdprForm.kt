/*
 * A form of policies with an optional title and description; the button labels map to the JSON
 * keys submit_button and cancel_button.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GdprForm(
    val version: String,
    val title: String?,
    val description: String?,
    val policies: List<PolicyForm>,
    @Json(name = "submit_button") val submitButton: String,
    @Json(name = "cancel_button") val cancelButton: String
)
