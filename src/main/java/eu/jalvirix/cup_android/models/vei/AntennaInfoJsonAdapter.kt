/*
 * Converts AntennaInfo to and from a JSON object with Moshi. Each of the four nested sections is
 * decoded and encoded by the adapter Moshi supplies for its type. fromJson collects whichever keys
 * appear, and nothing is required, so any section that is missing stays null. The result is built
 * with the plain constructor once the object closes. toJson emits the four keys in a fixed order.
 */
package eu.jalvirix.cup_android.models.vei

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AntennaInfoJsonAdapter(moshi: Moshi) : JsonAdapter<AntennaInfo>() {
    /**
     * Each name's index in this list is the branch number selectName produces in fromJson, so
     * reordering the list requires matching changes to the when.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("gpsInfo", "modemInfo",
            "bluetoothInfo","wifiInfo")
    private val gpsInfoAdapter: JsonAdapter<GpsInfo> = moshi.adapter(GpsInfo::class.java,
            emptySet(),
            "gpsInfo")
    private val modemInfoAdapter: JsonAdapter<ModemInfo> = moshi.adapter(ModemInfo::class.java,
            emptySet(),
            "modemInfo")
    private val bluetoothInfoAdapter: JsonAdapter<BluetoothInfo> =
            moshi.adapter(BluetoothInfo::class.java, emptySet(), "bluetoothInfo")
    private val wifiInfoAdapter: JsonAdapter<WifiInfo> =
            moshi.adapter(WifiInfo::class.java, emptySet(), "wifiInfo")

    /**
     * The capacity 33 equals 21 prefix characters plus 11 for the type name plus 1 for the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("AntennaInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): AntennaInfo {
        reader.beginObject()
        var gpsInfo: GpsInfo? = null
        var modemInfo: ModemInfo? = null
        var bluetoothInfo: BluetoothInfo? = null
        var wifiInfo: WifiInfo? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unrecognised keys are consumed along with their whole value, including
                    // nested objects, so parsing continues with the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // Whatever the nested adapter returns is stored without a check; a repeated
                    // key overwrites the earlier value.
                    gpsInfo = gpsInfoAdapter.fromJson(reader)
                }
                1 -> {
                    modemInfo = modemInfoAdapter.fromJson(reader)
                }
                2 -> {
                    bluetoothInfo = bluetoothInfoAdapter.fromJson(reader)
                }
                3 -> {
                    wifiInfo = wifiInfoAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        // No missing-field errors are possible here, because every constructor parameter is
        // nullable.
        return AntennaInfo(gpsInfo, modemInfo, bluetoothInfo, wifiInfo)
    }

    /**
     * Passing null throws instead of writing JSON null; the four names match the option list read
     * by fromJson.
     */
    override fun toJson(writer: JsonWriter, info: AntennaInfo?) {
        if (info == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("gpsInfo")
        gpsInfoAdapter.toJson(writer, info.gpsInfo)
        writer.name("modemInfo")
        modemInfoAdapter.toJson(writer, info.modemInfo)
        writer.name("bluetoothInfo")
        bluetoothInfoAdapter.toJson(writer, info.bluetoothInfo)
        writer.name("wifiInfo")
        wifiInfoAdapter.toJson(writer, info.wifiInfo)
        writer.endObject()
    }
}
