/*
 * Converts BluetoothInfo to and from a flat JSON object whose five values are all strings. One
 * string adapter serves every field. fromJson keeps null for any key that is absent, and it stores
 * whatever the adapter returns without a null check. toJson writes the fields back under the same
 * names in declaration order.
 */
package eu.jalvirix.cup_android.models.vei

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class BluetoothInfoJsonAdapter(moshi: Moshi) : JsonAdapter<BluetoothInfo>() {
    private val options: JsonReader.Options = JsonReader.Options.of("antennaStatus",
            "macAddress", "alias", "connectedDevices", "connectionStatus")
    /**
     * Shared by all five fields, so changing one field's type means adding a separate adapter.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(),
            "antennaStatus")

    /**
     * The capacity 35 is 21 prefix characters, 13 for the type name and 1 closing parenthesis.
     */
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("BluetoothInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): BluetoothInfo {
        reader.beginObject()
        var antennaStatus: String? = null
        var macAddress: String? = null
        var alias: String? = null
        var connectedDevices: String? = null
        var connectionStatus: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unlisted keys are dropped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // No null check applies here, unlike the required fields in the user adapter,
                    // so a null value is kept as null.
                    antennaStatus = stringAdapter.fromJson(reader)
                }
                1 -> {
                    macAddress = stringAdapter.fromJson(reader)
                }
                2 -> {
                    alias = stringAdapter.fromJson(reader)
                }
                3 -> {
                    connectedDevices = stringAdapter.fromJson(reader)
                }
                4 -> {
                    connectionStatus = stringAdapter.fromJson(reader)
                }

            }
        }
        reader.endObject()
        // The values are passed positionally, so their order must match the constructor's
        // parameters.
        return BluetoothInfo(antennaStatus, macAddress, alias, connectedDevices,
                connectionStatus)
    }

    /**
     * A null argument throws rather than writing JSON null, so nullable use needs nullSafe().
     */
    override fun toJson(writer: JsonWriter, info: BluetoothInfo?) {
        if (info == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("antennaStatus")
        stringAdapter.toJson(writer, info.antennaStatus)
        writer.name("macAddress")
        stringAdapter.toJson(writer, info.macAddress)
        writer.name("alias")
        stringAdapter.toJson(writer, info.alias)
        writer.name("connectedDevices")
        stringAdapter.toJson(writer, info.connectedDevices)
        writer.name("connectionStatus")
        stringAdapter.toJson(writer, info.connectionStatus)
        writer.endObject()
    }
}
