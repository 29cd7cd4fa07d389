/*
 * Converts RegisterUserRequestData to and from a JSON object for Moshi, using the same scheme as
 * the profile update adapter but with eleven keys. Values pass through three delegate adapters
 * taken from the Moshi instance at construction: one for required strings, one for nullable
 * strings and one for Gdpr. fromJson fills local slots while reading keys in any order, and it
 * checks the required ones only after the object ends. toJson writes every key, including the
 * nullable ones, in the same order as options.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import kotlin.collections.emptySet

class RegisterUserRequestDataJsonAdapter(moshi: Moshi) : JsonAdapter<RegisterUserRequestData>() {

    /**
     * The position of each key is the index that selectName returns, so indexes 0 to 10 must line
     * up with the when branches; position 6 is roleCase and position 9 is repassword.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "name",
        "surname",
        "email",
        "company",
        "country",
        "state",
        "roleCase",
        "phone",
        "password",
        "repassword",
        "gdpr"
    )

    /**
     * Name, surname, email, country, role, phone, password and passwordRepeat use this adapter,
     * eight fields in all.
     */
    private val nameAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "name")

    /**
     * Company and state use this adapter; they are the two fields where a JSON null is kept
     * instead of rejected.
     */
    private val companyAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "company")

    private val gdprAdapter: JsonAdapter<Gdpr> =
        moshi.adapter(Gdpr::class.java, emptySet(), "gdpr")

    override fun fromJson(reader: JsonReader): RegisterUserRequestData {
        // All slots start as null, and a key given twice keeps its last value.
        var name: String? = null
        var surname: String? = null
        var email: String? = null
        var company: String? = null
        var country: String? = null
        var state: String? = null
        var role: String? = null
        var phone: String? = null
        var password: String? = null
        var passwordRepeat: String? = null
        var gdpr: Gdpr? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // For {"repassword":"x"} selectName returns 9, which fills passwordRepeat; an unlisted
            // key such as passwordRepeat returns -1.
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
                2 -> email = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "email",
                    "email",
                    reader
                )
                3 -> company = companyAdapter.fromJson(reader)
                4 -> country = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "country",
                    "country",
                    reader
                )
                5 -> state = companyAdapter.fromJson(reader)
                6 -> role = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "role",
                    "roleCase",
                    reader
                )
                7 -> phone = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "phone",
                    "phone",
                    reader
                )
                8 -> password = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "password",
                    "password",
                    reader
                )
                // Errors name the Kotlin property first and the JSON key second, so a null
                // repassword reports passwordRepeat and repassword.
                9 -> passwordRepeat = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "passwordRepeat",
                    "repassword",
                    reader
                )
                10 -> gdpr = gdprAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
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

        // The object is built only after endObject. Any required key missing from the JSON throws
        // missingProperty here, while a missing company or state leaves that field null.
        return RegisterUserRequestData(
            name = name ?: throw Util.missingProperty("name", "name", reader),
            surname = surname ?: throw Util.missingProperty("surname", "surname", reader),
            email = email ?: throw Util.missingProperty("email", "email", reader),
            company = company,
            country = country ?: throw Util.missingProperty("country", "country", reader),
            state = state,
            role = role ?: throw Util.missingProperty("role", "roleCase", reader),
            phone = phone ?: throw Util.missingProperty("phone", "phone", reader),
            password = password ?: throw Util.missingProperty("password", "password", reader),
            passwordRepeat = passwordRepeat
                ?: throw Util.missingProperty("passwordRepeat", "repassword", reader),
            gdpr = gdpr ?: throw Util.missingProperty("gdpr", "gdpr", reader)
        )
    }

    override fun toJson(writer: JsonWriter, data: RegisterUserRequestData?) {
        // A null input throws; to write JSON null, callers must wrap this adapter with nullSafe,
        // as the message says.
        if (data == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("name")
        nameAdapter.toJson(writer, data.name)
        writer.name("surname")
        nameAdapter.toJson(writer, data.surname)
        writer.name("email")
        nameAdapter.toJson(writer, data.email)
        writer.name("company")
        companyAdapter.toJson(writer, data.company)
        writer.name("country")
        nameAdapter.toJson(writer, data.country)
        writer.name("state")
        companyAdapter.toJson(writer, data.state)
        writer.name("roleCase")
        nameAdapter.toJson(writer, data.role)
        writer.name("phone")
        nameAdapter.toJson(writer, data.phone)
        // The password and its repeat are both written as given, and this adapter does not compare
        // them.
        writer.name("password")
        nameAdapter.toJson(writer, data.password)
        writer.name("repassword")
        nameAdapter.toJson(writer, data.passwordRepeat)
        writer.name("gdpr")
        gdprAdapter.toJson(writer, data.gdpr)
        writer.endObject()
    }

    override fun toString() = "GeneratedJsonAdapter(${"RegisterUserRequestData"})"
}
