/*
 * Holds an API error body whose content and error fields may be absent.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserInfoError(val content: String?, val error: String?)
