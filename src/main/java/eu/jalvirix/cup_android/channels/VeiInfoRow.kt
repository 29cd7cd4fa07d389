/*
 * Lists every label-and-value row shown for VEI device info as a closed set of singleton objects,
 * split into six groups by the model they read from: PCM, GPS, modem, Bluetooth, FOTA and WiFi. A
 * caller holding a group's info object gets a row's value with accessor.get(info), which yields a
 * String or null, and resolves the label through resId. Because the hierarchy is sealed, a when
 * expression over a group must name each of its objects, so a new row makes such expressions fail
 * to compile until they handle it.
 */
package eu.jalvirix.cup_android.channels

import com.cnhi.sitemanager.R

import eu.jalvirix.cup_android.models.vei.BluetoothInfo
import eu.jalvirix.cup_android.models.vei.FotaInfo
import eu.jalvirix.cup_android.models.vei.GpsInfo
import eu.jalvirix.cup_android.models.vei.ModemInfo
import eu.jalvirix.cup_android.models.vei.PcmInfo
import eu.jalvirix.cup_android.models.vei.WifiInfo

import kotlin.reflect.KProperty1

/**
 * Sealed class representing a single VEI info row.
 *
 * Each subclass knows its string resource for the label and a typed
 * [KProperty1] accessor for the corresponding model property.
 */
sealed class VeiInfoRow(val resId: Int) {

    /**
     * Each group's accessor is typed to its own model, so a row can only read from the matching
     * info object. Accessors return a String that may be null, so non-String properties cannot be
     * bound here.
     */
    sealed class PcmRow(resId: Int, val accessor: KProperty1<PcmInfo, String?>) : VeiInfoRow(resId) {
        /**
         * Each row is an object, so there is exactly one instance per row, and identity comparison
         * or use as a map key behaves predictably.
         */
        object PcmSerialRow      : PcmRow(R.string.vei_serial,      PcmInfo::serial)
        object PcmPartNumberRow  : PcmRow(R.string.vei_pn,          PcmInfo::partNumber)
        object PcmVinRow         : PcmRow(R.string.vei_vin,         PcmInfo::vin)
        object PcmBundleRow      : PcmRow(R.string.vei_bundle,      PcmInfo::bundle)
    }

    /**
     * Since the accessor is typed String?, latitude, altitude, satellites and the other GPS values
     * must be declared as text in GpsInfo, not as numbers.
     */
    sealed class GpsRow(resId: Int, val accessor: KProperty1<GpsInfo, String?>) : VeiInfoRow(resId) {
        object GpsAntennaStatusRow : GpsRow(R.string.vei_antenna_status, GpsInfo::antennaStatus)
        object GpsLatitudeRow      : GpsRow(R.string.vei_latitude,       GpsInfo::latitude)
        object GpsLongitudeRow     : GpsRow(R.string.vei_longitude,      GpsInfo::longitude)
        object GpsAltitudeRow      : GpsRow(R.string.vei_altitude,       GpsInfo::altitude)
        object GpsSpeedRow         : GpsRow(R.string.vei_speed,          GpsInfo::speed)
        object GpsDirectionRow     : GpsRow(R.string.vei_direction,      GpsInfo::direction)
        object GpsFixTypeRow       : GpsRow(R.string.vei_fix_type,       GpsInfo::fixType)
        object GpsSatellitesRow    : GpsRow(R.string.vei_satellites,     GpsInfo::satellites)
        object GpsTimestampRow     : GpsRow(R.string.vei_timestamp,      GpsInfo::timestamp)
    }

    sealed class ModemRow(resId: Int, val accessor: KProperty1<ModemInfo, String?>) : VeiInfoRow(resId) {
        /**
         * R.string.vei_antenna_status is reused here and in the GPS, Bluetooth and WiFi groups, so
         * resId alone does not identify a row; compare the row objects themselves.
         */
        object ModemAntennaStatusRow       : ModemRow(R.string.vei_antenna_status,       ModemInfo::antennaStatus)
        object ModemOperatorRow            : ModemRow(R.string.vei_operator,             ModemInfo::operator)
        object ModemConnectionStatusRow    : ModemRow(R.string.vei_connection_status,    ModemInfo::connectionStatus)
        object ModemSignalStrengthRow      : ModemRow(R.string.vei_signal_strength,      ModemInfo::signalStrength)
    }

    sealed class BluetoothRow(resId: Int, val accessor: KProperty1<BluetoothInfo, String?>) : VeiInfoRow(resId) {
        object BluetoothAntennaStatusRow       : BluetoothRow(R.string.vei_antenna_status,       BluetoothInfo::antennaStatus)
        object BluetoothMacAddressRow          : BluetoothRow(R.string.vei_mac_address,          BluetoothInfo::macAddress)
        object BluetoothAliasRow               : BluetoothRow(R.string.vei_alias,                BluetoothInfo::alias)
        object BluetoothConnectionStatusRow    : BluetoothRow(R.string.vei_connection_status,    BluetoothInfo::connectionStatus)
        /**
         * connectedDevices is read as a single String, so any list or count must already be
         * formatted as text in BluetoothInfo.
         */
        object BluetoothConnectedDevicesRow    : BluetoothRow(R.string.vei_connected_devices,    BluetoothInfo::connectedDevices)
    }

    sealed class FotaRow(resId: Int, val accessor: KProperty1<FotaInfo, String?>) : VeiInfoRow(resId) {
        object FotaStatusRow   : FotaRow(R.string.vei_status,       FotaInfo::status)
        /**
         * The value comes from FotaInfo::lastUpdate, so renaming that property also means changing
         * this reference.
         */
        object FotaLastUpdatedRow : FotaRow(R.string.vei_last_updated, FotaInfo::lastUpdate)
    }

    sealed class WifiRow(resId: Int, val accessor: KProperty1<WifiInfo, String?>) : VeiInfoRow(resId) {
        object WifiAntennaStatusRow    : WifiRow(R.string.vei_antenna_status, WifiInfo::antennaStatus)
        object WifiSsidRow             : WifiRow(R.string.vei_ssid,            WifiInfo::ssid)
    }
}
