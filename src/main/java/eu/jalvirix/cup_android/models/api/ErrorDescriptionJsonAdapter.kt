/*
 * Reads and writes ErrorDescription as a JSON object with the keys keyOn, engineOn, pairingStarted
 * and defaultDescription. One boolean adapter serves all three flags and one string adapter serves
 * the text, both taken from the given Moshi. Reading gathers each field into a nullable local and
 * builds the object only after the whole JSON object is consumed, so key order in the input does
 * not matter.
 */
package eu.jalvirix.cup_android.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ErrorDescriptionJsonAdapter(moshi: Moshi) : JsonAdapter<ErrorDescription>() {
  /**
   * The index order here is what selectName returns, and it must match the 0 to 3 branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("keyOn",
      "engineOn", "pairingStarted", "defaultDescription")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "keyOn")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "defaultDescription")

  override fun toString(): String = "GeneratedJsonAdapter(" + "ErrorDescription" + ")"

  override fun fromJson(reader: JsonReader): ErrorDescription {
    reader.beginObject()
    var keyOn: Boolean? = null
    var engineOn: Boolean? = null
    var pairingStarted: Boolean? = null
    var defaultDescription: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for any field throws at once rather than leaving the field unset.
        0 -> keyOn = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("keyOn", "keyOn",
            reader)
        1 -> engineOn = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("engineOn",
            "engineOn", reader)
        2 -> pairingStarted = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("pairingStarted", "pairingStarted", reader)
        3 -> defaultDescription = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("defaultDescription", "defaultDescription", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well leaves the reader at the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Any key never seen throws a missing-property error naming it. For example, an object without
    // defaultDescription fails here even if the other three fields are valid.
    return ErrorDescription(
        keyOn = keyOn ?: throw Util.missingProperty("keyOn", "keyOn", reader),
        engineOn = engineOn ?: throw Util.missingProperty("engineOn", "engineOn", reader),
        pairingStarted = pairingStarted ?: throw Util.missingProperty("pairingStarted",
            "pairingStarted", reader),
        defaultDescription = defaultDescription ?: throw Util.missingProperty("defaultDescription",
            "defaultDescription", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: ErrorDescription?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Fields are written in a fixed order, whatever order they were read in.
    writer.beginObject()
    writer.name("keyOn")
    booleanAdapter.toJson(writer, value.keyOn)
    writer.name("engineOn")
    booleanAdapter.toJson(writer, value.engineOn)
    writer.name("pairingStarted")
    booleanAdapter.toJson(writer, value.pairingStarted)
    writer.name("defaultDescription")
    stringAdapter.toJson(writer, value.defaultDescription)
    writer.endObject()
  }
}
