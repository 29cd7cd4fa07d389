/*
 * Reads and writes ContextInfo as a JSON object with the keys name, color and connectionTs.
 * fromJson matches each key against the options table, decodes its value with a delegate for that
 * type, and keeps it in a nullable local. Once the object closes, it builds ContextInfo and throws
 * if any key never appeared. toJson writes the three keys in a fixed order through the same
 * delegates, which come from the Moshi instance passed in.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ContextInfoJsonAdapter(moshi: Moshi) : JsonAdapter<ContextInfo>() {
  /**
   * selectName returns a key's position in this list, so this order must match the 0, 1 and 2
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "color",
      "connectionTs")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "color")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "connectionTs")

  /**
   * 33 is the exact length of "GeneratedJsonAdapter(ContextInfo)": 21 + 11 + 1.
   */
  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("ContextInfo").append(')')
    }

  override fun fromJson(reader: JsonReader): ContextInfo {
    var name: String? = null
    var color: Int? = null
    var connectionTs: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown keys give -1 and are skipped along with their values. A repeated key overwrites
      // the earlier value, and an explicit JSON null on any of the three throws at once.
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> name = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("name", "name", reader)
        1 -> color = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("color", "color", reader)
        2 -> connectionTs = longAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("connectionTs", "connectionTs", reader)
      }
    }
    reader.endObject()
    // A key absent from the input leaves its local null, so missingProperty throws here; for
    // example, {"name":"x","color":1} fails on connectionTs.
    return ContextInfo(name = name ?: throw Util.missingProperty("name", "name", reader), color =
        color ?: throw Util.missingProperty("color", "color", reader), connectionTs =
        connectionTs ?: throw Util.missingProperty("connectionTs", "connectionTs", reader))
  }

  override fun toJson(writer: JsonWriter, value: ContextInfo?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("color")
    intAdapter.toJson(writer, value.color)
    writer.name("connectionTs")
    longAdapter.toJson(writer, value.connectionTs)
    writer.endObject()
  }
}
