/*
 * Converts PairingProcess to and from a JSON object with the keys Status, ErrorDescription and
 * AuthInfo. Reading matches each name against a prebuilt options table and stores the value in a
 * local variable. It records which optional fields were present in a bit mask, then builds the
 * instance through the Kotlin default-arguments constructor, found by reflection and cached.
 * Writing always emits all three keys in a fixed order. Status is required on read: a JSON null
 * fails at once, and an absent key fails after the object is closed.
 */
package eu.jalvirix.cup_android.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import eu.jalvirix.cup_android.protocol.pairing.PairingStatus
import java.lang.reflect.Constructor

class PairingProcessJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PairingProcess>() {

    /**
     * Cached synthetic constructor; Volatile makes a reference stored by one thread visible to
     * others, and a race between threads only repeats the reflective lookup.
     */
    @Volatile
    private var constructorRef: Constructor<PairingProcess>? = null

    /**
     * Order matters because selectName returns an index into this list, so branches 0, 1 and 2
     * below must match Status, ErrorDescription and AuthInfo.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("Status", "ErrorDescription", "AuthInfo")
    private val statusAdapter: JsonAdapter<PairingStatus> =
        moshi.adapter<PairingStatus>(
            PairingStatus::class.java,
            emptySet(),
            "status"
        )!!
    /**
     * A nullable String adapter, used for AuthInfo too since both fields share that type.
     */
    private val errorDescriptionAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(
            String::class.java,
            emptySet(),
            "errorDescription"
        )!!

    override fun fromJson(reader: JsonReader): PairingProcess {
        reader.beginObject()
        // Bit mask of constructor parameters that keep their default values
        var mask0 = -1
        var status: PairingStatus? = null
        var errorDescription: String? = null
        var authInfo: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> status = statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "status",
                    "Status",
                    reader
                )
                1 -> {
                    errorDescription = errorDescriptionAdapter.fromJson(reader)
                    // Clears bit 1, the second constructor parameter, so the parsed value, even a
                    // JSON null, is used instead of the default.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    authInfo = errorDescriptionAdapter.fromJson(reader)
                    // Clears bit 2 for authInfo; an object with only Status and AuthInfo ends with
                    // mask 0xfffffffb, so only errorDescription keeps its default.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val localConstructor: Constructor<PairingProcess> = this.constructorRef
            ?: PairingProcess::class.java.getDeclaredConstructor(
                PairingStatus::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // The trailing null fills the marker parameter that sets the synthetic constructor apart
        // from the declared one.
        return localConstructor.newInstance(
            status
                ?: throw Util.missingProperty("status", "Status", reader),
            errorDescription,
            authInfo,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: PairingProcess?) {
        // Nullable input is rejected here; wrapping this adapter with nullSafe handles null before
        // this method is reached.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Status")
        statusAdapter.toJson(writer, value.status)
        writer.name("ErrorDescription")
        errorDescriptionAdapter.toJson(writer, value.errorDescription)
        writer.name("AuthInfo")
        errorDescriptionAdapter.toJson(writer, value.authInfo)
        writer.endObject()
    }

    /**
     * Capacity 36 is exactly the length of GeneratedJsonAdapter(PairingProcess).
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("PairingProcess").append(')')
    }
}
