/*
 * Holds a named context with a color index and a connection timestamp, and turns it into JSON
 * through one Moshi adapter kept in the companion.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import eu.jalvirix.cup_android.api.ApiClient
import eu.jalvirix.cup_android.protocol.ThemeColor
import timber.log.Timber

@JsonClass(generateAdapter = true)
data class ContextInfo(
    val name: String,
    val color: Int,
    val connectionTs: Long
) {

    fun toJson(): String = adapter.toJson(this)

    companion object {

        private val moshi: Moshi = ApiClient.moshi

        val adapter: JsonAdapter<ContextInfo> = moshi.adapter(ContextInfo::class.java)

        // Returns a placeholder whose color is the ordinal of ThemeColor.C1 and whose connectionTs
        // is 0; each call logs a debug line.
        fun empty(): ContextInfo {
            return ContextInfo(
                name = "< MISSING_VALUE >",
                color = ThemeColor.C1.ordinal,
                connectionTs = 0
            ).also { Timber.d("emptyObject invoked!: $it") }
        }

    }
}
