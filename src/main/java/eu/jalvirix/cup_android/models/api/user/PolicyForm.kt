/*
 * Holds one policy form entry; the snake_case JSON keys "accept_label" and "deny_label" map onto
 * acceptLabel and denyLabel, and every field type is non-null.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PolicyForm(
  val id: Int,
  val type: String,
  val name: String,
  val required: Boolean,
  val title: String,
  val description: String,
  @Json(name = "accept_label") val acceptLabel: String,
  @Json(name = "deny_label") val denyLabel: String
)
