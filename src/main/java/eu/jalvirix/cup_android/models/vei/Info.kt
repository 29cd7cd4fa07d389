/*
 * Groups a PcmInfo, AntennaInfo and FotaInfo, each of which may be null.
 */
package eu.jalvirix.cup_android.models.vei

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Info(
    val pcmInfo: PcmInfo?,
    val antennaInfo: AntennaInfo?,
    val fotaInfo: FotaInfo?
)
