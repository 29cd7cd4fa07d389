/*
 * Converts PutUserInfoRequest to and from a JSON object for Moshi. Three delegate adapters are
 * built once from the Moshi instance: one for required strings, one for nullable strings and one
 * for Gdpr. fromJson reads each key into a local nullable slot and checks the required ones only
 * after the object closes. toJson writes all eight keys in a fixed order.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import kotlin.collections.emptySet

class PutUserInfoRequestJsonAdapter(moshi: Moshi) : JsonAdapter<PutUserInfoRequest>() {

    /**
     * The position of each key is the index that selectName returns, so this order must match the
     * when branches in fromJson; index 6 is the key roleCase, which fills role.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "name",
        "surname",
        "company",
        "country",
        "state",
        "phone",
        "roleCase",
        "gdpr"
    )

    /**
     * Name, surname, country, phone and role all use this adapter, and the caller rejects a JSON
     * null it returns for any of them.
     */
    private val nameAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "name")

    /**
     * Company and state both use this adapter, and JSON null is accepted for either.
     */
    private val companyAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "company")

    private val gdprAdapter: JsonAdapter<Gdpr> =
        moshi.adapter(Gdpr::class.java, emptySet(), "gdpr")

    override fun fromJson(reader: JsonReader): PutUserInfoRequest {
        // Each slot stays null until its key is seen, and a repeated key overwrites the earlier
        // value.
        var name: String? = null
        var surname: String? = null
        var company: String? = null
        var country: String? = null
        var state: String? = null
        var phone: String? = null
        var role: String? = null
        var gdpr: Gdpr? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any key not in options, such as a key spelled role instead
            // of roleCase.
            when (reader.selectName(options)) {
                0 -> name = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "name",
                    "name",
                    reader
                )
                1 -> surname = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "surname",
                    "surname",
                    reader
                )
                2 -> company = companyAdapter.fromJson(reader)
                3 -> country = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "country",
                    "country",
                    reader
                )
                4 -> state = companyAdapter.fromJson(reader)
                5 -> phone = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "phone",
                    "phone",
                    reader
                )
                6 -> role = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "role",
                    "roleCase",
                    reader
                )
                7 -> gdpr = gdprAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "gdpr",
                    "gdpr",
                    reader
                )
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // This runs after endObject. A required key that never appeared throws missingProperty,
        // which names the Kotlin property first and the JSON key second, such as role and
        // roleCase. An absent company or state simply stays null.
        return PutUserInfoRequest(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            surname = surname ?: throw Util.missingProperty("surname", "surname", reader),
            company = company,
            country = country ?: throw Util.missingProperty("country", "country", reader),
            state = state,
            phone = phone ?: throw Util.missingProperty("phone", "phone", reader),
            role = role ?: throw Util.missingProperty("role", "roleCase", reader),
            gdpr = gdpr ?: throw Util.missingProperty("gdpr", "gdpr", reader)
        )
    }

    override fun toJson(writer: JsonWriter, request: PutUserInfoRequest?) {
        // A null request is refused rather than written as JSON null.
        if (request == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("name")
        nameAdapter.toJson(writer, request.name)
        writer.name("surname")
        nameAdapter.toJson(writer, request.surname)
        writer.name("company")
        companyAdapter.toJson(writer, request.company)
        writer.name("country")
        nameAdapter.toJson(writer, request.country)
        writer.name("state")
        companyAdapter.toJson(writer, request.state)
        writer.name("phone")
        nameAdapter.toJson(writer, request.phone)
        // The role property is written under roleCase, the same name that fromJson reads back.
        writer.name("roleCase")
        nameAdapter.toJson(writer, request.role)
        writer.name("gdpr")
        gdprAdapter.toJson(writer, request.gdpr)
        writer.endObject()
    }

    override fun toString() = "GeneratedJsonAdapter(${"PutUserInfoRequest"})"
}
