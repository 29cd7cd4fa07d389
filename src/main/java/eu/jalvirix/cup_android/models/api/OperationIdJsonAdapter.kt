/*
 * Maps OperationId to and from a JSON object whose only key is CUPOperationId, while error
 * messages name the Kotlin property operationId.
 */
package eu.jalvirix.cup_android.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class OperationIdJsonAdapter(moshi: Moshi) : JsonAdapter<OperationId>() {
  private val options: JsonReader.Options = JsonReader.Options.of("CUPOperationId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "operationId")

  override fun toString(): String = "GeneratedJsonAdapter(" + "OperationId" + ")"

  override fun fromJson(reader: JsonReader): OperationId {
    reader.beginObject()
    var operationId: String? = null
    while (reader.hasNext()) {
      // Any other key is skipped, so extra fields in a response are tolerated; a null value for
      // the key throws.
      when (reader.selectName(options)) {
        0 -> operationId = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("operationId", "CUPOperationId", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If the key never appears, reading fails with a missing-property error rather than returning
    // an empty id.
    return OperationId(
        operationId = operationId ?: throw Util.missingProperty("operationId", "CUPOperationId",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: OperationId?) {
    // A null value cannot be written directly; callers must wrap the adapter with nullSafe.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("CUPOperationId")
    stringAdapter.toJson(writer, value.operationId)
    writer.endObject()
  }
}
