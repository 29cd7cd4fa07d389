/*
 * Converts PcmInfo to and from a JSON object with four string keys, and one shared String adapter
 * handles every value. Reading fills locals by options index, skips unknown keys and builds
 * PcmInfo once the object closes. Writing emits the keys in the same order.
 */
package eu.jalvirix.cup_android.models.vei

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PcmInfoJsonAdapter(moshi: Moshi) : JsonAdapter<PcmInfo>() {

    /**
     * "partnumber" at index 1 is the JSON spelling of partNumber, and toJson writes that spelling
     * back.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("serial", "partnumber", "vin", "bundle")
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "serial")

    /**
     * 29 counts "GeneratedJsonAdapter(PcmInfo)": 21 + 7 + 1.
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("PcmInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): PcmInfo {
        reader.beginObject()
        // Missing keys leave null, so the object {} decodes with all four properties null.
        var serial: String? = null
        var partNumber: String? = null
        var vin: String? = null
        var bundle: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> serial = stringAdapter.fromJson(reader)
                1 -> partNumber = stringAdapter.fromJson(reader)
                2 -> vin = stringAdapter.fromJson(reader)
                3 -> bundle = stringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return PcmInfo(serial = serial, partNumber = partNumber, vin = vin, bundle = bundle)
    }

    override fun toJson(writer: JsonWriter, info: PcmInfo?) {
        if (info == null) {
            // Null input throws; wrap this adapter with nullSafe() to write JSON null.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("serial")
        stringAdapter.toJson(writer, info.serial)
        writer.name("partnumber")
        stringAdapter.toJson(writer, info.partNumber)
        writer.name("vin")
        stringAdapter.toJson(writer, info.vin)
        writer.name("bundle")
        stringAdapter.toJson(writer, info.bundle)
        writer.endObject()
    }
}
