/*
 * Converts GetLanguagesResponse to and from JSON with Moshi, sharing one String adapter between
 * isoCode and languageLabel. fromJson reads keys in any order into nullable locals and discards
 * keys outside options. It builds the response only when both keys were present. toJson writes the
 * two fields in a fixed order and throws on a null value.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GetLanguagesResponseJsonAdapter(moshi: Moshi) : JsonAdapter<GetLanguagesResponse>() {

    private val options: JsonReader.Options = JsonReader.Options.of("isoCode", "languageLabel")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "isoCode")

    override fun toString(): String {
        // 42 is the exact label length: 21 for the prefix, 20 for GetLanguagesResponse and 1 for
        // the closing parenthesis.
        val sb = StringBuilder(42)
        sb.append("GeneratedJsonAdapter(").append("GetLanguagesResponse").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): GetLanguagesResponse {
        var isoCode: String? = null
        var languageLabel: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Null values are rejected at the key and absent keys after the loop; if a key
                // repeats, the later value wins.
                0 -> isoCode = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("isoCode", "isoCode", reader)
                1 -> languageLabel = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("languageLabel", "languageLabel", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return GetLanguagesResponse(
                isoCode ?: throw Util.missingProperty("isoCode", "isoCode", reader),
                languageLabel ?: throw Util.missingProperty("languageLabel", "languageLabel", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: GetLanguagesResponse?) {
        // Callers needing null support wrap this adapter with nullSafe(), which handles null
        // before this method runs.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("isoCode")
        stringAdapter.toJson(writer, value.isoCode)
        writer.name("languageLabel")
        stringAdapter.toJson(writer, value.languageLabel)
        writer.endObject()
    }
}
