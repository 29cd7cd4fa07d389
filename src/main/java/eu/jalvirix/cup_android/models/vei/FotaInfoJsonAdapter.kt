/*
 * Reads and writes FotaInfo as a two-key JSON object through Moshi, using one string adapter for
 * both values. Missing keys leave nulls, unknown keys are skipped, and toJson writes status first
 * and then lastUpdate.
 */
package eu.jalvirix.cup_android.models.vei

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class FotaInfoJsonAdapter(moshi: Moshi) : JsonAdapter<FotaInfo>() {
    /**
     * The index of each name selects the branch in fromJson: 0 is status and 1 is lastUpdate.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("status", "lastUpdate")
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "status")

    /**
     * The capacity 30 is 21 prefix characters plus 8 for the type name plus 1.
     */
    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("FotaInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): FotaInfo {
        reader.beginObject()
        var status: String? = null
        var lastUpdate: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // If the key repeats, the later value replaces the earlier one.
                    status = stringAdapter.fromJson(reader)
                }
                1 -> {
                    lastUpdate = stringAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        return FotaInfo(status, lastUpdate)
    }

    /**
     * Throws on a null value, so nullable writes require nullSafe().
     */
    override fun toJson(writer: JsonWriter, info: FotaInfo?) {
        if (info == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        stringAdapter.toJson(writer, info.status)
        writer.name("lastUpdate")
        stringAdapter.toJson(writer, info.lastUpdate)
        writer.endObject()
    }
}
