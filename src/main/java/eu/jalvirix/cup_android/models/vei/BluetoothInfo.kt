/*
 * Carries five optional Bluetooth text fields; as a data class, equality compares all five.
 */
package eu.jalvirix.cup_android.models.vei

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BluetoothInfo(val antennaStatus: String?, val macAddress: String?, val alias: String?,
        val connectedDevices: String?, val connectionStatus: String?)
