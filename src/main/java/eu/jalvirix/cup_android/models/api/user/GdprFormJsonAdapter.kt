/*
 * Reads and writes GdprForm as a JSON object, mapping submitButton and cancelButton to
 * submit_button and cancel_button. fromJson matches each key through the options table, decodes it
 * with the delegate for its type, and holds it in a nullable local. Once the object closes, it
 * builds GdprForm. Version, policies and both buttons are required, while title and description
 * may be absent or null. toJson writes the six fields in a fixed order, and its delegates come
 * from the Moshi instance passed to the constructor.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GdprFormJsonAdapter(moshi: Moshi) : JsonAdapter<GdprForm>() {
  /**
   * These positions are the branch numbers in fromJson, and the list holds JSON names, so index 4
   * is submit_button, not submitButton.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("version", "title", "description",
      "policies", "submit_button", "cancel_button")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "version")

  /**
   * This delegate has the same String type as stringAdapter, but a null from it is kept instead of
   * rejected, which lets title and description be null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "title")

  /**
   * Builds the type List<PolicyForm> so that Moshi can pick a list adapter whose elements use
   * PolicyForm's own adapter.
   */
  private val listOfPolicyFormAdapter: JsonAdapter<List<PolicyForm>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, PolicyForm::class.java),
      emptySet(), "policies")

  /**
   * 30 is the exact length of "GeneratedJsonAdapter(GdprForm)": 21 + 8 + 1.
   */
  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("GdprForm").append(')')
    }

  override fun fromJson(reader: JsonReader): GdprForm {
    var version: String? = null
    var title: String? = null
    var description: String? = null
    var policies: List<PolicyForm>? = null
    var submitButton: String? = null
    var cancelButton: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> version = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("version", "version", reader)
        // There is no null check here: an explicit null and an absent key both leave title null,
        // and the same holds for description below.
        1 -> title = nullableStringAdapter.fromJson(reader)
        2 -> description = nullableStringAdapter.fromJson(reader)
        3 -> policies = listOfPolicyFormAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("policies", "policies", reader)
        // Errors name both the property and its JSON key, for example submitButton and
        // submit_button.
        4 -> submitButton = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("submitButton", "submit_button", reader)
        5 -> cancelButton = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("cancelButton", "cancel_button", reader)
      }
    }
    reader.endObject()
    // An empty policies array passes, since only a null or absent list throws. For example,
    // {"version":"1","policies":[],"submit_button":"OK","cancel_button":"No"} builds a form with
    // no title, no description and no policies.
    return GdprForm(version = version ?: throw Util.missingProperty("version", "version", reader),
        title = title, description = description, policies = policies ?:
        throw Util.missingProperty("policies", "policies", reader), submitButton = submitButton ?:
        throw Util.missingProperty("submitButton", "submit_button", reader), cancelButton =
        cancelButton ?: throw Util.missingProperty("cancelButton", "cancel_button", reader))
  }

  override fun toJson(writer: JsonWriter, value: GdprForm?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("version")
    stringAdapter.toJson(writer, value.version)
    writer.name("title")
    nullableStringAdapter.toJson(writer, value.title)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value.description)
    writer.name("policies")
    listOfPolicyFormAdapter.toJson(writer, value.policies)
    writer.name("submit_button")
    stringAdapter.toJson(writer, value.submitButton)
    writer.name("cancel_button")
    stringAdapter.toJson(writer, value.cancelButton)
    writer.endObject()
  }
}
