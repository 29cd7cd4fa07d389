/*
 * Serializes PutChangePasswordRequest to and from a JSON object keyed "oldpassword", "password"
 * and "repassword". One String adapter handles all three fields. fromJson accepts the keys in any
 * order, ignores unknown ones, and rejects a missing or null value for any of the three. toJson
 * rejects a null request.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PutChangePasswordRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PutChangePasswordRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("oldpassword", "password",
      "repassword")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "oldPassword")

  /**
   * 46 is 21 for "GeneratedJsonAdapter(" plus 24 for "PutChangePasswordRequest" plus 1 for ')'.
   */
  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("PutChangePasswordRequest").append(')') }

  override fun fromJson(reader: JsonReader): PutChangePasswordRequest {
    var oldPassword: String? = null
    var password: String? = null
    var repeatPassword: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Branch numbers follow the options order, and the JSON key "repassword" fills
      // repeatPassword, so renaming either side means updating both the options and this branch.
      when (reader.selectName(options)) {
        0 -> oldPassword = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("oldPassword",
            "oldpassword", reader)
        1 -> password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password",
            "password", reader)
        2 -> repeatPassword = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("repeatPassword", "repassword", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return PutChangePasswordRequest(
        oldPassword = oldPassword ?: throw Util.missingProperty("oldPassword", "oldpassword",
            reader),
        password = password ?: throw Util.missingProperty("password", "password", reader),
        repeatPassword = repeatPassword ?: throw Util.missingProperty("repeatPassword",
            "repassword", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: PutChangePasswordRequest?) {
    // A null request throws here; callers that may pass null must wrap the adapter with
    // nullSafe(), as the message says.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("oldpassword")
    stringAdapter.toJson(writer, value.oldPassword)
    writer.name("password")
    stringAdapter.toJson(writer, value.password)
    writer.name("repassword")
    stringAdapter.toJson(writer, value.repeatPassword)
    writer.endObject()
  }
}
