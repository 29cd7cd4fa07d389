/*
 * Converts ModemInfo to and from a JSON object of four string-valued keys. Reading picks each
 * key's slot by its index in options, reads the value through a single String adapter and ignores
 * unknown keys. Writing emits all four keys in declaration order. The JSON keys here match the
 * property names exactly.
 */
package eu.jalvirix.cup_android.models.vei

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ModemInfoJsonAdapter(moshi: Moshi) : JsonAdapter<ModemInfo>() {

    private val options: JsonReader.Options = JsonReader.Options.of("antennaStatus", "operator", "connectionStatus", "signalStrength")
    /**
     * The same adapter decodes and encodes all four properties.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "antennaStatus")

    /**
     * 31 is the length of "GeneratedJsonAdapter(ModemInfo)": 21 + 9 + 1.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("ModemInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): ModemInfo {
        reader.beginObject()
        // Absent keys leave their property null; a key given twice keeps the later value.
        var antennaStatus: String? = null
        var operator: String? = null
        var connectionStatus: String? = null
        var signalStrength: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> antennaStatus = stringAdapter.fromJson(reader)
                1 -> operator = stringAdapter.fromJson(reader)
                2 -> connectionStatus = stringAdapter.fromJson(reader)
                // A numeric signalStrength such as -70 is accepted and stored as the string "-70".
                3 -> signalStrength = stringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return ModemInfo(
            antennaStatus = antennaStatus,
            operator = operator,
            connectionStatus = connectionStatus,
            signalStrength = signalStrength
        )
    }

    override fun toJson(writer: JsonWriter, info: ModemInfo?) {
        if (info == null) {
            // A null ModemInfo throws instead of writing JSON null; nullSafe() adds that case.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("antennaStatus")
        stringAdapter.toJson(writer, info.antennaStatus)
        writer.name("operator")
        stringAdapter.toJson(writer, info.operator)
        writer.name("connectionStatus")
        stringAdapter.toJson(writer, info.connectionStatus)
        writer.name("signalStrength")
        stringAdapter.toJson(writer, info.signalStrength)
        writer.endObject()
    }
}
