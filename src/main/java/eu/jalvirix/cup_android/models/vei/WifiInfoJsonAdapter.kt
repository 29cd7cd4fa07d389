/*
 * Converts WifiInfo to and from a two-key JSON object, using one String adapter for both values.
 * Reading skips keys other than antennaStatus and ssid and leaves missing ones null. Writing emits
 * both keys in that order.
 */
package eu.jalvirix.cup_android.models.vei

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class WifiInfoJsonAdapter(moshi: Moshi) : JsonAdapter<WifiInfo>() {

    private val options: JsonReader.Options = JsonReader.Options.of("antennaStatus", "ssid")
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "antennaStatus")

    /**
     * 30 is the length of "GeneratedJsonAdapter(WifiInfo)": 21 + 8 + 1.
     */
    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("WifiInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): WifiInfo {
        reader.beginObject()
        var antennaStatus: String? = null
        var ssid: String? = null
        while (reader.hasNext()) {
            // Input {"ssid":"x","extra":1} selects index 1 and then -1, giving WifiInfo(null,
            // "x").
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> antennaStatus = stringAdapter.fromJson(reader)
                1 -> ssid = stringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return WifiInfo(antennaStatus = antennaStatus, ssid = ssid)
    }

    override fun toJson(writer: JsonWriter, info: WifiInfo?) {
        if (info == null) {
            // Only a null WifiInfo throws; null properties are still handed to the writer.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("antennaStatus")
        stringAdapter.toJson(writer, info.antennaStatus)
        writer.name("ssid")
        stringAdapter.toJson(writer, info.ssid)
        writer.endObject()
    }
}
