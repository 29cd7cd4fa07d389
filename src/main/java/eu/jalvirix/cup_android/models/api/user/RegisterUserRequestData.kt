/*
 * Holds the sign-up fields for Moshi, with role sent as roleCase and passwordRepeat as repassword;
 * only company and state are nullable.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterUserRequestData(
    val name: String,
    val surname: String,
    val email: String,
    val company: String?, // can be null
    val country: String,
    val state: String?, // can be null
    @Json(name = "roleCase") val role: String,
    val phone: String,
    val password: String,
    @Json(name = "repassword")
    val passwordRepeat: String,
    val gdpr: Gdpr
)
