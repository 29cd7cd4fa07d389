/*
 * Holds serial, vin, bundle and a part number read from the JSON key "partnumber", all nullable.
 */
package eu.jalvirix.cup_android.models.vei

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PcmInfo(
    val serial: String?,
    @Json(name = "partnumber")
    val partNumber: String?,
    val vin: String?,
    val bundle: String?
)
