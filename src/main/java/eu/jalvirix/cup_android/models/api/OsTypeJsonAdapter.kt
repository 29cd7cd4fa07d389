/*
 * Converts OsType to and from JSON, letting an absent OSType key fall back to the data class
 * default.
 */
package eu.jalvirix.cup_android.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class OsTypeJsonAdapter(moshi: Moshi) : JsonAdapter<OsType>() {
  private val options: JsonReader.Options = JsonReader.Options.of("OSType")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "osType")

  @Volatile
  private var constructorRef: Constructor<OsType>? = null

  override fun toString(): String = "GeneratedJsonAdapter(" + "OsType" + ")"

  override fun fromJson(reader: JsonReader): OsType {
    reader.beginObject()
    var osType: String? = null
    // A set bit means the parameter takes its default, and -1 starts with every parameter marked
    // as defaulted.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          osType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("osType", "OSType",
              reader)
          // Clearing bit 0 tells the constructor to use the value just read. With OSType present
          // the mask becomes -2; without it the mask stays -1 and the object gets Android.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Kotlin's synthetic default-arguments constructor is looked up by reflection once and cached
    // in the volatile field; a race only repeats the lookup.
    val localConstructor = constructorRef ?:
        OsType::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
    return localConstructor.newInstance(osType, mask0, null)
  }

  override fun toJson(writer: JsonWriter, value: OsType?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("OSType")
    stringAdapter.toJson(writer, value.osType)
    writer.endObject()
  }
}
