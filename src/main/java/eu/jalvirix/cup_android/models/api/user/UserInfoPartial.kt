/*
 * Describes a user's profile with every field optional; role is carried under the JSON key
 * roleCase rather than its own name.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserInfoPartial(
        val id: String?,
        val email: String?,
        val name: String?,
        val surname: String?,
        val company: String?,
        val country: String?,
        val state: String?,
        val phone: String?,
        @Json(name = "roleCase")
        val role: String?
)
