/*
 * Holds optional GPS, modem, Bluetooth and Wi-Fi details, each null when absent.
 */
package eu.jalvirix.cup_android.models.vei

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class AntennaInfo(val gpsInfo: GpsInfo?, val modemInfo: ModemInfo?,
        val bluetoothInfo: BluetoothInfo?, val wifiInfo: WifiInfo?)
