/*
 * Holds one GPS reading whose every field is a nullable string, with the JSON key "fixtype" bound
 * to fixType.
 */
package eu.jalvirix.cup_android.models.vei

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GpsInfo(
    val antennaStatus: String?,
    val longitude: String?,
    val latitude: String?,
    val altitude: String?,
    val speed: String?,
    val direction: String?,
    @Json(name = "fixtype")
    val fixType: String?,
    val satellites: String?,
    val timestamp: String?
)
