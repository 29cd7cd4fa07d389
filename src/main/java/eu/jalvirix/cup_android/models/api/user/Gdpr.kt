/*
 * Holds versioned policy choices for an app and a module, with an optional gdprId that defaults to
 * null.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Gdpr(
    val gdprVersion: String,
    val gdprApp: String,
    val gdprAppModule: String,
    val gdprPolicies: List<PolicyChoice>,
    val gdprId: String? = null
)
