/*
 * Converts GetStatesResponse to and from JSON with Moshi through a single String adapter for its
 * three fields. fromJson walks the object, routes each known key by its index in options and drops
 * the rest. It constructs the response only after confirming all three fields were set. toJson
 * emits isoCode, countryCode and stateLabel in that order and refuses a null value.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GetStatesResponseJsonAdapter(moshi: Moshi) : JsonAdapter<GetStatesResponse>() {

    /**
     * Positions 0, 1 and 2 here select the matching branches in fromJson, so reordering the names
     * means reordering the branches too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("isoCode", "countryCode", "stateLabel")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "isoCode")

    override fun toString(): String {
        // 39 equals 21 prefix characters, plus 17 for GetStatesResponse, plus 1 for the
        // parenthesis.
        val sb = StringBuilder(39)
        sb.append("GeneratedJsonAdapter(").append("GetStatesResponse").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): GetStatesResponse {
        var isoCode: String? = null
        var countryCode: String? = null
        var stateLabel: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A null value fails here with the field and reader path, and a field never seen
                // fails below with the same details.
                0 -> isoCode = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("isoCode", "isoCode", reader)
                1 -> countryCode = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("countryCode", "countryCode", reader)
                2 -> stateLabel = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("stateLabel", "stateLabel", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return GetStatesResponse(
                isoCode ?: throw Util.missingProperty("isoCode", "isoCode", reader),
                countryCode ?: throw Util.missingProperty("countryCode", "countryCode", reader),
                stateLabel ?: throw Util.missingProperty("stateLabel", "stateLabel", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: GetStatesResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("isoCode")
        stringAdapter.toJson(writer, value.isoCode)
        writer.name("countryCode")
        stringAdapter.toJson(writer, value.countryCode)
        writer.name("stateLabel")
        stringAdapter.toJson(writer, value.stateLabel)
        writer.endObject()
    }
}
