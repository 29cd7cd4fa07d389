/*
 * Converts StopPairingProcess to and from a JSON object keyed cupOperationId and stopDescription.
 * Reading matches names through an options table, fills locals and tracks in a bit mask whether
 * stopDescription appeared. It then builds the instance through a cached reflective constructor
 * that applies defaults for any unset field. The operation id is required: a JSON null or an
 * absent key throws. Writing always emits both keys.
 */
package eu.jalvirix.cup_android.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class StopPairingProcessJsonAdapter(
    moshi: Moshi
) : JsonAdapter<StopPairingProcess>() {

    /**
     * Cached synthetic constructor, shared across threads through the Volatile field; a race only
     * repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<StopPairingProcess>? = null

    /**
     * Indices returned by selectName follow this order, so 0 is cupOperationId and 1 is
     * stopDescription.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("cupOperationId", "stopDescription")
    private val operationIdAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        emptySet(),
        "operationId"
    )!!
    private val stopDescriptionAdapter: JsonAdapter<String?> = moshi.adapter<String?>(
        String::class.java,
        emptySet(),
        "stopDescription"
    )!!

    override fun fromJson(reader: JsonReader): StopPairingProcess {
        reader.beginObject()
        var operationId: String? = null
        var stopDescription: String? = null
        // Bit mask of constructor parameters that keep their default values
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A present but null cupOperationId fails here, before the rest of the object is
                // read.
                0 -> operationId = operationIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "operationId",
                    "cupOperationId",
                    reader
                )
                1 -> {
                    stopDescription = stopDescriptionAdapter.fromJson(reader)
                    // Clears bit 1 for stopDescription; for {"cupOperationId":"x"} the mask stays
                    // -1 and the constructor supplies the default null.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val localConstructor: Constructor<StopPairingProcess> = this.constructorRef
            ?: StopPairingProcess::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        return localConstructor.newInstance(
            operationId
                ?: throw Util.missingProperty("operationId", "cupOperationId", reader),
            stopDescription,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: StopPairingProcess?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("cupOperationId")
        operationIdAdapter.toJson(writer, value.operationId)
        writer.name("stopDescription")
        stopDescriptionAdapter.toJson(writer, value.stopDescription)
        writer.endObject()
    }

    /**
     * Capacity 40 is exactly the length of GeneratedJsonAdapter(StopPairingProcess).
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("StopPairingProcess").append(')')
    }
}
