/*
 * Pairs an email with a language string, and both are required.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ForgotPasswordRequestData(
    val email : String,
    val language : String
)
