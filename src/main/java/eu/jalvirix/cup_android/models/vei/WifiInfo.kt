/*
 * Holds an antennaStatus and an ssid, both nullable strings.
 */
package eu.jalvirix.cup_android.models.vei

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WifiInfo(
    val antennaStatus: String?,
    val ssid: String?
)
