/*
 * Holds a VIN plus auth and context info that arrive as JSON text nested inside string fields. It
 * decodes those strings with the AuthInfo and ContextInfo adapters kept in the companion, falling
 * back to each type's empty value when decoding yields null.
 */
package eu.jalvirix.cup_android.models.api.pairedVin

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import eu.jalvirix.cup_android.models.api.AuthInfo
import eu.jalvirix.cup_android.models.api.user.ContextInfo

@JsonClass(generateAdapter = true)
data class PairedVin (
    @Json(name = "VIN")
    val vin: String,
    @Json(name = "authInfo")
    val _authInfo: String,
    @Json(name = "contextInfo")
    val _contextInfo: String
) {
    companion object {
        private val contextInfoAdapter = ContextInfo.adapter
        private val authInfoAdapter = AuthInfo.getAdapter()
    }

    // Parse the stringified json once on creation; the results are not kept
    init {
        authInfoAdapter.fromJson(_authInfo) ?: AuthInfo.createEmpty()
        contextInfoAdapter.fromJson(_contextInfo) ?: ContextInfo.empty()
    }

    /**
     * Decodes the raw string again on every access, since nothing is cached; keep the result when
     * reading it repeatedly.
     */
    val authInfo: AuthInfo
        get() = authInfoAdapter.fromJson(_authInfo) ?: AuthInfo.createEmpty()

    val contextInfo: ContextInfo
        get() = contextInfoAdapter.fromJson(_contextInfo) ?: ContextInfo.empty()
}
