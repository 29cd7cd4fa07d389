/*
 * Converts a PolicyChoice to and from a JSON object with an integer "id" and a boolean "accepted".
 * While reading, it stores each known key in a nullable local and skips unknown keys. It builds
 * the object only after both keys have been seen. When writing, it emits both keys in a fixed
 * order through the same per-field adapters.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PolicyChoiceJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PolicyChoice>() {
  /**
   * Index order here must match the when branches in fromJson: "id" is 0 and "accepted" is 1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "accepted")

  private val idAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

  private val acceptedAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "accepted")

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("PolicyChoice").append(')') }

  override fun fromJson(reader: JsonReader): PolicyChoice {
    var id: Int? = null
    var accepted: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, while a JSON null for either key throws
      // instead of being stored.
      when (reader.selectName(options)) {
        0 -> id = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
            reader)
        1 -> accepted = acceptedAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accepted",
            "accepted", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key absent from the object leaves its local null, so construction throws the
    // missingProperty error that names it.
    return PolicyChoice(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        accepted = accepted ?: throw Util.missingProperty("accepted", "accepted", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: PolicyChoice?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    idAdapter.toJson(writer, value.id)
    writer.name("accepted")
    acceptedAdapter.toJson(writer, value.accepted)
    writer.endObject()
  }
}
