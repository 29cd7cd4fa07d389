/*
 * Reads and writes UserInfoError as a JSON object with the keys content and error, using one
 * String adapter for both. fromJson matches each key against a prebuilt name table and skips keys
 * it does not know. toJson always writes both keys in a fixed order.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

@Suppress("NAME_SHADOWING", "DEPRECATION")
class UserInfoErrorJsonAdapter(moshi: Moshi) : JsonAdapter<UserInfoError>() {
    /**
     * Each name's position here is the index selectName returns, so the numbered branches in
     * fromJson depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("content", "error")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "content")

    override fun toString(): String {
        val sb = StringBuilder(35)
        return sb.append("GeneratedJsonAdapter(").append("UserInfoError").append(')').toString()
    }

    override fun fromJson(reader: JsonReader): UserInfoError {
        // A key missing from the JSON leaves its field null.
        var content: String? = null
        var error: String? = null

        reader.beginObject()
        loop@ while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> content = stringAdapter.fromJson(reader)
                1 -> error = stringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return UserInfoError(
                content = content,
                error = error
        )
    }

    override fun toJson(writer: JsonWriter, value: UserInfoError?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("content")
        stringAdapter.toJson(writer, value.content)
        writer.name("error")
        stringAdapter.toJson(writer, value.error)
        writer.endObject()
    }
}
