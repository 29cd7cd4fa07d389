/*
 * Request body for a password change; the fields are written under the JSON keys "oldpassword",
 * "password" and "repassword".
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PutChangePasswordRequest(
  @Json(name = "oldpassword") val oldPassword: String,
  @Json(name = "password") val password: String,
  @Json(name = "repassword") val repeatPassword: String
)
