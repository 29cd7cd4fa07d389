/*
 * Carries modem antenna status, operator, connection status and signal strength as nullable
 * strings.
 */
package eu.jalvirix.cup_android.models.vei

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ModemInfo(
    val antennaStatus: String?,
    val operator: String?,
    val connectionStatus: String?,
    val signalStrength: String?
)
