/*
 * Converts user-profile JSON objects to UserInfoResponse and back with Moshi. fromJson reads keys
 * one at a time, matches each against a fixed option list, decodes values through adapters held as
 * fields, and builds the result only after the object closes. Seven fields are required, and
 * company and state are optional. A bit mask records which optional keys appeared, so a
 * reflectively found constructor can fill in the rest from their defaults. toJson writes the same
 * keys back in a fixed order.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserInfoResponseJsonAdapter(moshi: Moshi) : JsonAdapter<UserInfoResponse>() {
    /**
     * selectName returns a name's position in this list, so the when branches in fromJson depend
     * on this order; for example, the key "roleCase" yields 6 and fills role.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "surname", "email",
            "company", "country", "state", "roleCase", "phone", "gdpr")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(),
            "name")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(),
            "company")
    private val gdprAdapter: JsonAdapter<Gdpr> = moshi.adapter(Gdpr::class.java, emptySet(), "gdpr")
    @Volatile
    private var constructorRef: Constructor<UserInfoResponse>? = null
    /**
     * The capacity 38 is the exact output length: 21 for the prefix, 16 for the type name and 1
     * for the closing parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("UserInfoResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): UserInfoResponse {
        reader.beginObject()
        var name: String? = null
        var surname: String? = null
        var email: String? = null
        var company: String? = null
        var country: String? = null
        var state: String? = null
        var role: String? = null
        var phone: String? = null
        var gdpr: Gdpr? = null
        // All bits start set; clearing a bit tells the defaults-taking constructor that the
        // matching parameter was supplied. Company is parameter 3 and clears bit 3 (value 8), and
        // state is parameter 5 and clears bit 5 (value 32); if neither key appears, the mask stays
        // -1.
        var mask: Int = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A key present with a null value fails here at once, while a key that never
                    // appears fails later through missingProperty; if a key repeats, the last
                    // value wins.
                    name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                            "name",
                            reader)
                }
                1 -> {
                    surname = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("surname",
                            "surname",
                            reader)
                }
                2 -> {
                    email = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email",
                            "email",
                            reader)
                }
                3 -> {
                    // JSON null is accepted here, and the bit is still cleared, so an explicit
                    // null replaces the constructor default.
                    company = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffff7L.toInt()
                }
                4 -> {
                    country = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("country",
                            "country",
                            reader)
                }
                5 -> {
                    state = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xffffffdfL.toInt()
                }
                6 -> {
                    role = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("role",
                            "roleCase",
                            reader)
                }
                7 -> {
                    phone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("phone",
                            "phone",
                            reader)
                }
                8 -> {
                    gdpr = gdprAdapter.fromJson(reader) ?: throw Util.unexpectedNull("gdpr",
                            "gdpr",
                            reader)
                }
            }
        }
        reader.endObject()
        // The constructor takes the nine fields plus the mask int and a marker parameter.
        val localConstructor: Constructor<UserInfoResponse> = this.constructorRef
                ?:  UserInfoResponse::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, Gdpr::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it }
        // Required values are checked in parameter order, so the first absent one raises the
        // error; the trailing null fills the marker slot.
        return localConstructor.newInstance(
                name ?: throw Util.missingProperty("name", "name", reader),
                surname ?: throw Util.missingProperty("surname", "surname", reader),
                email ?: throw Util.missingProperty("email", "email", reader),
                company,
                country ?: throw Util.missingProperty("country", "country", reader),
                state,
                role ?: throw Util.missingProperty("role", "roleCase", reader),
                phone ?: throw Util.missingProperty("phone", "phone", reader),
                gdpr ?: throw Util.missingProperty("gdpr", "gdpr", reader), mask, null)
    }

    /**
     * A null response is rejected, so callers that need null output must wrap this adapter with
     * nullSafe(); role is written under "roleCase" to match what fromJson reads.
     */
    override fun toJson(writer: JsonWriter, response: UserInfoResponse?) {
        if (response == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, response.name)
        writer.name("surname")
        stringAdapter.toJson(writer, response.surname)
        writer.name("email")
        stringAdapter.toJson(writer, response.email)
        writer.name("company")
        nullableStringAdapter.toJson(writer, response.company)
        writer.name("country")
        stringAdapter.toJson(writer, response.country)
        writer.name("state")
        nullableStringAdapter.toJson(writer, response.state)
        writer.name("roleCase")
        stringAdapter.toJson(writer, response.role)
        writer.name("phone")
        stringAdapter.toJson(writer, response.phone)
        writer.name("gdpr")
        gdprAdapter.toJson(writer, response.gdpr)
        writer.endObject()
    }
}
