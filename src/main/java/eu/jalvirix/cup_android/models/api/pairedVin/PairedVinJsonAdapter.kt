/*
 * Converts PairedVin to and from a JSON object whose keys differ from the property names: VIN
 * fills vin, authInfo fills _authInfo and contextInfo fills _contextInfo. fromJson collects the
 * values in any order and skips unknown keys. It fails if any of the three is null or missing.
 * toJson writes the values back under the same JSON keys.
 */
package eu.jalvirix.cup_android.models.api.pairedVin

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PairedVinJsonAdapter(moshi: Moshi) : JsonAdapter<PairedVin>() {
  /**
   * JSON names, in the order selectName returns them: 0 VIN (vin), 1 authInfo (_authInfo), 2
   * contextInfo (_contextInfo).
   */
  private val options: JsonReader.Options = JsonReader.Options.of("VIN", "authInfo",
      "contextInfo")

  /**
   * One String adapter serves all three fields, so authInfo and contextInfo must arrive as JSON
   * strings; a nested object in their place is rejected when the adapter reads a string.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "vin")

  /**
   * The capacity of 31 is the exact length of the result: 21 for "GeneratedJsonAdapter(", 9 for
   * "PairedVin" and 1 for ')'.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("PairedVin").append(')')
    }

  override fun fromJson(reader: JsonReader): PairedVin {
    var vin: String? = null
    var authInfo: String? = null
    var contextInfo: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        // Each error names the Kotlin property first and the JSON key second, for example vin and
        // VIN.
        0 -> vin = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("vin", "VIN",
            reader)
        1 -> authInfo = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("_authInfo",
            "authInfo", reader)
        2 -> contextInfo = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("_contextInfo", "contextInfo", reader)
      }
    }
    reader.endObject()
    // All three are required. authInfo and contextInfo hold JSON as strings; PairedVin decodes them.
    return PairedVin(vin = vin ?: throw Util.missingProperty("vin", "VIN", reader), _authInfo =
        authInfo ?: throw Util.missingProperty("_authInfo", "authInfo", reader), _contextInfo =
        contextInfo ?: throw Util.missingProperty("_contextInfo", "contextInfo", reader))
  }

  override fun toJson(writer: JsonWriter, value: PairedVin?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("VIN")
    stringAdapter.toJson(writer, value.vin)
    writer.name("authInfo")
    stringAdapter.toJson(writer, value._authInfo)
    writer.name("contextInfo")
    stringAdapter.toJson(writer, value._contextInfo)
    writer.endObject()
  }
}
