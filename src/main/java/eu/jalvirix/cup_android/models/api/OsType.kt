/*
 * Request body naming the client platform under OSType, defaulting to Android.
 */
package eu.jalvirix.cup_android.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OsType(
    @Json(name = "OSType")
    val osType: String = "Android"
)
