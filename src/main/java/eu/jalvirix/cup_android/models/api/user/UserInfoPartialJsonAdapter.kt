/*
 * Converts UserInfoPartial to and from a JSON object of nine string fields, all going through one
 * shared String adapter. fromJson gathers values into locals as keys arrive in any order, skips
 * unknown keys and builds the object once the JSON object closes. toJson writes all nine keys in a
 * fixed order, nulls included, and uses roleCase for role in both directions.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

@Suppress("NAME_SHADOWING", "DEPRECATION")
class UserInfoPartialJsonAdapter(moshi: Moshi) : JsonAdapter<UserInfoPartial>() {
    /**
     * The position in this list is the index selectName returns, so the branches 0 to 8 in
     * fromJson must follow this exact order; index 8, roleCase, fills role.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "email", "name", "surname", "company", "country", "state", "phone", "roleCase")

    /**
     * One adapter is reused for every field because each of the nine is a String.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "id")

    override fun toString(): String {
        val sb = StringBuilder(37)
        return sb.append("GeneratedJsonAdapter(").append("UserInfoPartial").append(')').toString()
    }

    override fun fromJson(reader: JsonReader): UserInfoPartial {
        // Every local starts null, so any key absent from the JSON yields null in the result.
        var id: String? = null
        var email: String? = null
        var name: String? = null
        var surname: String? = null
        var company: String? = null
        var country: String? = null
        var state: String? = null
        var phone: String? = null
        var role: String? = null

        reader.beginObject()
        loop@ while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // If a key appears twice, the later value overwrites the earlier one.
                0 -> id = stringAdapter.fromJson(reader)
                1 -> email = stringAdapter.fromJson(reader)
                2 -> name = stringAdapter.fromJson(reader)
                3 -> surname = stringAdapter.fromJson(reader)
                4 -> company = stringAdapter.fromJson(reader)
                5 -> country = stringAdapter.fromJson(reader)
                6 -> state = stringAdapter.fromJson(reader)
                7 -> phone = stringAdapter.fromJson(reader)
                8 -> role = stringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return UserInfoPartial(
                id = id,
                email = email,
                name = name,
                surname = surname,
                company = company,
                country = country,
                state = state,
                phone = phone,
                role = role
        )
    }

    override fun toJson(writer: JsonWriter, partial: UserInfoPartial?) {
        // A null argument throws rather than writing JSON null.
        if (partial == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, partial.id)
        writer.name("email")
        stringAdapter.toJson(writer, partial.email)
        writer.name("name")
        stringAdapter.toJson(writer, partial.name)
        writer.name("surname")
        stringAdapter.toJson(writer, partial.surname)
        writer.name("company")
        stringAdapter.toJson(writer, partial.company)
        writer.name("country")
        stringAdapter.toJson(writer, partial.country)
        writer.name("state")
        stringAdapter.toJson(writer, partial.state)
        writer.name("phone")
        stringAdapter.toJson(writer, partial.phone)
        // Writing roleCase rather than role keeps the output readable by fromJson, where it maps
        // to index 8.
        writer.name("roleCase")
        stringAdapter.toJson(writer, partial.role)
        writer.endObject()
    }
}
