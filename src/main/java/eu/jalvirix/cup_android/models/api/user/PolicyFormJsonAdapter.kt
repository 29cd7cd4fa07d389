/*
 * Reads and writes PolicyForm as a JSON object of eight keys. fromJson fills one nullable local
 * per key as names arrive in any order, skipping names it does not know. After endObject it checks
 * that all eight were present before calling the constructor. toJson writes the same keys in
 * declaration order, using the JSON spellings "accept_label" and "deny_label". Three adapters
 * serve all fields: one for the Int id, one shared by the six String fields and one for the
 * Boolean required.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PolicyFormJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PolicyForm>() {
  /**
   * Positions 0 to 7 are the when branch numbers in fromJson, so adding or reordering a key means
   * changing both together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "type", "name",
      "required", "title", "description", "accept_label", "deny_label")

  private val idAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

  /**
   * This single adapter reads and writes all six String fields; the "type" argument does not tie
   * it to that field alone.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "required")

  /**
   * Capacity 32 is the label's exact length: 21 for "GeneratedJsonAdapter(", 10 for "PolicyForm"
   * and 1 for ')'.
   */
  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("PolicyForm").append(')') }

  override fun fromJson(reader: JsonReader): PolicyForm {
    var id: Int? = null
    var type: String? = null
    var name: String? = null
    var required: Boolean? = null
    var title: String? = null
    var description: String? = null
    var acceptLabel: String? = null
    var denyLabel: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for a name outside options, so the when needs no else branch.
      when (reader.selectName(options)) {
        0 -> id = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
            reader)
        1 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        2 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        3 -> required = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("required",
            "required", reader)
        4 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
            reader)
        5 -> description = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("description", "description", reader)
        6 -> acceptLabel = stringAdapter.fromJson(reader) ?: throw
            // Errors pass the Kotlin property name first and the JSON key second, so a null
            // "accept_label" is reported under both spellings.
            Util.unexpectedNull("acceptLabel", "accept_label", reader)
        7 -> denyLabel = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("denyLabel", "deny_label", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Fields are checked in constructor order, so when several keys are missing only the first is
    // named. For {"type":"x"} the error names id, not name or title.
    return PolicyForm(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        required = required ?: throw Util.missingProperty("required", "required", reader),
        title = title ?: throw Util.missingProperty("title", "title", reader),
        description = description ?: throw Util.missingProperty("description", "description",
            reader),
        acceptLabel = acceptLabel ?: throw Util.missingProperty("acceptLabel", "accept_label",
            reader),
        denyLabel = denyLabel ?: throw Util.missingProperty("denyLabel", "deny_label", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: PolicyForm?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    idAdapter.toJson(writer, value.id)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("required")
    booleanAdapter.toJson(writer, value.required)
    writer.name("title")
    stringAdapter.toJson(writer, value.title)
    writer.name("description")
    stringAdapter.toJson(writer, value.description)
    writer.name("accept_label")
    stringAdapter.toJson(writer, value.acceptLabel)
    writer.name("deny_label")
    stringAdapter.toJson(writer, value.denyLabel)
    writer.endObject()
  }
}
