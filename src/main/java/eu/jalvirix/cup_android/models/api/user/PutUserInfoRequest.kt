/*
 * Holds the profile fields sent to update a user; Moshi writes role under the JSON key roleCase,
 * and company and state are the only nullable fields.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PutUserInfoRequest(
    val name: String,
    val surname: String,
    val company: String?, // can be null
    val country: String,
    val state: String?, // can be null
    val phone: String,
    @Json(name = "roleCase") val role: String,
    val gdpr: Gdpr
) {
    companion object {
        /**
         * Builds a request with the same eight values as the given response, field for field.
         */
        fun fromUserInfo(user: UserInfoResponse): PutUserInfoRequest {
            return PutUserInfoRequest(
                name = user.name,
                surname = user.surname,
                company = user.company,
                country = user.country,
                state = user.state,
                phone = user.phone,
                role = user.role,
                gdpr = user.gdpr
            )
        }
    }
}
