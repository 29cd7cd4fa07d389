/*
 * Converts GpsInfo to and from a JSON object with Moshi's streaming reader and writer. Reading
 * matches each key against a fixed option list, passes its value to one shared String adapter and
 * builds the object after the closing brace. Writing emits all nine keys in the same order. Each
 * when index is a position in options, so the two must be reordered together.
 */
package eu.jalvirix.cup_android.models.vei

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GpsInfoJsonAdapter(moshi: Moshi) : JsonAdapter<GpsInfo>() {

    /**
     * Entry 6 is the JSON key "fixtype", and that key is what fills fixType.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("antennaStatus", "longitude", "latitude", "altitude", "speed",
        "direction", "fixtype", "satellites", "timestamp")
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "antennaStatus")

    /**
     * 29 is the exact length of "GeneratedJsonAdapter(GpsInfo)": 21 + 7 + 1.
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("GpsInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): GpsInfo {
        reader.beginObject()
        // Properties start null, so an absent key yields null and a repeated key keeps its last
        // value.
        var antennaStatus: String? = null
        var longitude: String? = null
        var latitude: String? = null
        var altitude: String? = null
        var speed: String? = null
        var direction: String? = null
        var fixType: String? = null
        var satellites: String? = null
        var timestamp: String? = null
        while (reader.hasNext()) {
            // An unknown key gives -1 and is skipped together with its value, however deeply
            // nested.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> antennaStatus = stringAdapter.fromJson(reader)
                1 -> longitude = stringAdapter.fromJson(reader)
                // A JSON number is read as its string form, so latitude 52.1 becomes "52.1".
                2 -> latitude = stringAdapter.fromJson(reader)
                3 -> altitude = stringAdapter.fromJson(reader)
                4 -> speed = stringAdapter.fromJson(reader)
                5 -> direction = stringAdapter.fromJson(reader)
                6 -> fixType = stringAdapter.fromJson(reader)
                7 -> satellites = stringAdapter.fromJson(reader)
                8 -> timestamp = stringAdapter.fromJson(reader)
                else -> {
                }
            }
        }
        reader.endObject()
        return GpsInfo(
            antennaStatus = antennaStatus,
            longitude = longitude,
            latitude = latitude,
            altitude = altitude,
            speed = speed,
            direction = direction,
            fixType = fixType,
            satellites = satellites,
            timestamp = timestamp
        )
    }

    override fun toJson(writer: JsonWriter, info: GpsInfo?) {
        if (info == null) {
            // Null is rejected here; wrapping this adapter with nullSafe() writes JSON null
            // instead.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("antennaStatus")
        // Null properties are still passed on; the writer's serializeNulls setting decides whether
        // such a name appears.
        stringAdapter.toJson(writer, info.antennaStatus)
        writer.name("longitude")
        stringAdapter.toJson(writer, info.longitude)
        writer.name("latitude")
        stringAdapter.toJson(writer, info.latitude)
        writer.name("altitude")
        stringAdapter.toJson(writer, info.altitude)
        writer.name("speed")
        stringAdapter.toJson(writer, info.speed)
        writer.name("direction")
        stringAdapter.toJson(writer, info.direction)
        writer.name("fixtype")
        stringAdapter.toJson(writer, info.fixType)
        writer.name("satellites")
        stringAdapter.toJson(writer, info.satellites)
        writer.name("timestamp")
        stringAdapter.toJson(writer, info.timestamp)
        writer.endObject()
    }
}
