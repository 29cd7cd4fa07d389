/*
 * Converts AuthInfo to and from a JSON object. fromJson reads the keys in any order into local
 * variables, matching each one through options, and builds the AuthInfo only after the whole
 * object has been read, so a missing required key is reported at the end. toJson always writes all
 * four keys in one fixed order. The String and Long adapters come from the Moshi passed in, and
 * several fields share them.
 */
package eu.jalvirix.cup_android.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AuthInfoJsonAdapter(moshi: Moshi) : JsonAdapter<AuthInfo>() {
  /**
   * The position of each name here is the index selectName returns: 0 macAddress, 1 ssid, 2
   * password, 3 expirationTs.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("macAddress", "ssid",
      "password", "expirationTs")

  /**
   * Used for macAddress, whose property is non-null; fromJson turns a null read through it into an
   * unexpectedNull error.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "macAddress")

  /**
   * Shared by ssid and password, both of which may hold null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "ssid")

  /**
   * Built for the primitive long type, matching the non-null expirationTs property.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "expirationTs")

  /**
   * The capacity of 30 is the exact length of the result: 21 characters for
   * "GeneratedJsonAdapter(", 8 for "AuthInfo" and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("AuthInfo").append(')')
    }

  override fun fromJson(reader: JsonReader): AuthInfo {
    var macAddress: String? = null
    var ssid: String? = null
    var password: String? = null
    var expirationTs: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A key that appears twice keeps the last value read, because each branch simply reassigns
      // its variable.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys are skipped together with their values.
          reader.skipName()
          reader.skipValue()
        }
        0 -> macAddress = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("macAddress", "macAddress", reader)
        1 -> ssid = nullableStringAdapter.fromJson(reader)
        2 -> password = nullableStringAdapter.fromJson(reader)
        3 -> expirationTs = longAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("expirationTs", "expirationTs", reader)
      }
    }
    reader.endObject()
    // macAddress and expirationTs are required; ssid and password may be absent or null.
    return AuthInfo(macAddress = macAddress ?: throw Util.missingProperty("macAddress",
        "macAddress", reader), ssid = ssid, password = password, expirationTs = expirationTs ?:
        throw Util.missingProperty("expirationTs", "expirationTs", reader))
  }

  override fun toJson(writer: JsonWriter, value: AuthInfo?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("macAddress")
    stringAdapter.toJson(writer, value.macAddress)
    writer.name("ssid")
    // A null ssid or password is written as a JSON null; whether the key then appears in the
    // output depends on the writer's serializeNulls setting.
    nullableStringAdapter.toJson(writer, value.ssid)
    writer.name("password")
    nullableStringAdapter.toJson(writer, value.password)
    writer.name("expirationTs")
    longAdapter.toJson(writer, value.expirationTs)
    writer.endObject()
  }
}
