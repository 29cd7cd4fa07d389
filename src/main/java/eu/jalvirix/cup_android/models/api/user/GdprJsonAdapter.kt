/*
 * Converts a Gdpr between JSON and instances with Moshi. fromJson routes each key by its index in
 * options to a per-type adapter and collects the values in locals. After the object closes, it
 * checks the four required fields and builds the instance through a constructor found by
 * reflection and cached in constructorRef. A bit mask tells that constructor whether gdprId was
 * read. toJson writes all five fields in a fixed order and rejects a null value.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GdprJsonAdapter(moshi: Moshi) : JsonAdapter<Gdpr>() {

    /**
     * The index order here is the contract for the when branches in fromJson: gdprVersion is 0,
     * and so on through gdprId at 4.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("gdprVersion", "gdprApp", "gdprAppModule", "gdprPolicies", "gdprId")

    /**
     * One String adapter serves gdprVersion, gdprApp and gdprAppModule, while gdprId gets its own
     * adapter so its type admits null.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "gdprVersion")
    private val policiesAdapter: JsonAdapter<List<PolicyChoice>> = moshi.adapter(Types.newParameterizedType(List::class.java, PolicyChoice::class.java), emptySet(), "gdprPolicies")
    private val gdprIdAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "gdprId")

    /**
     * Caches the reflective lookup; it is volatile so other threads see a stored value, and a race
     * only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Gdpr>? = null

    override fun toString(): String {
        // Capacity 26 fits the label exactly: 21 characters of prefix, 4 for Gdpr and 1 for the
        // parenthesis.
        val sb = StringBuilder(26)
        sb.append("GeneratedJsonAdapter(").append("Gdpr").append(')')
        return sb.toString()
    }

    override fun fromJson(reader: JsonReader): Gdpr {
        // Bit 4 stays set while gdprId is absent, so the constructor applies its default value
        var mask0 = -1
        var version: String? = null
        var app: String? = null
        var module: String? = null
        var policies: List<PolicyChoice>? = null
        var id: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for a required field throws at once, while an absent key is only
                // caught after endObject; a repeated key overwrites the earlier value.
                0 -> version = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("gdprVersion", "gdprVersion", reader)
                1 -> app = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("gdprApp", "gdprApp", reader)
                2 -> module = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("gdprAppModule", "gdprAppModule", reader)
                3 -> policies = policiesAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("gdprPolicies", "gdprPolicies", reader)
                4 -> {
                    id = gdprIdAdapter.fromJson(reader)
                    // An explicit JSON null also clears the bit, so null replaces the default;
                    // masking turns -1 into -17.
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                -1 -> {
                    // selectName returns -1 without consuming the name, so the name is skipped
                    // here along with its value.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The synthetic defaults constructor takes the mask and a marker after the regular parameters
        val localConstructor: Constructor<Gdpr> = this.constructorRef
            ?: Gdpr::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                List::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Arguments follow the declared parameter order, and the trailing null fills the marker
        // slot.
        return localConstructor.newInstance(
            version
                ?: throw Util.missingProperty("gdprVersion", "gdprVersion", reader), app
                ?: throw Util.missingProperty(
                "gdprApp",
                "gdprApp",
                reader
            ), module ?: throw Util.missingProperty(
                "gdprAppModule",
                "gdprAppModule",
                reader
            ), policies
                ?: throw Util.missingProperty("gdprPolicies", "gdprPolicies", reader), id,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: Gdpr?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("gdprVersion")
        stringAdapter.toJson(writer, value.gdprVersion)
        writer.name("gdprApp")
        stringAdapter.toJson(writer, value.gdprApp)
        writer.name("gdprAppModule")
        stringAdapter.toJson(writer, value.gdprAppModule)
        writer.name("gdprPolicies")
        policiesAdapter.toJson(writer, value.gdprPolicies)
        writer.name("gdprId")
        gdprIdAdapter.toJson(writer, value.gdprId)
        writer.endObject()
    }
}
