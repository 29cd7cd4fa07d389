/*
 * Converts ForgotPasswordRequestData to and from a JSON object with the keys email and language.
 * fromJson walks the object key by key and stores each decoded string in a nullable local. After
 * endObject it builds the data class, throwing if either key was missing or null. toJson always
 * writes both keys, email first.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ForgotPasswordRequestDataJsonAdapter(moshi: Moshi) :
    JsonAdapter<ForgotPasswordRequestData>() {
    private val options: JsonReader.Options = JsonReader.Options.of("email", "language")

    /**
     * This single delegate decodes and encodes both email and language; the "email" name given
     * here does not limit it to that field.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "email")

    /**
     * 47 is the exact length of "GeneratedJsonAdapter(ForgotPasswordRequestData)": 21 + 25 + 1.
     */
    override fun toString(): String = buildString(47) {
        append("GeneratedJsonAdapter(").append("ForgotPasswordRequestData").append(')')
    }

    override fun fromJson(reader: JsonReader): ForgotPasswordRequestData {
        var email: String? = null
        var language: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 is email and 1 is language, following the options order; -1 means an
            // unlisted key, which is skipped along with its value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> email = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("email", "email", reader)
                1 -> language = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("language", "language", reader)
            }
        }
        reader.endObject()
        // {"email":"a@b"} alone throws here for language, since that local stays null.
        return ForgotPasswordRequestData(email = email ?:
                throw Util.missingProperty("email", "email", reader), language = language ?:
                throw Util.missingProperty("language", "language", reader))
    }

    override fun toJson(writer: JsonWriter, data: ForgotPasswordRequestData?) {
        if (data == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, data.email)
        writer.name("language")
        stringAdapter.toJson(writer, data.language)
        writer.endObject()
    }
}
