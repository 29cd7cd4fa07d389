/*
 * Moshi-serialisable record of a device MAC address, an optional network name and password, and an
 * expiry timestamp. It has value equality and a shared adapter for JSON output.
 */
package eu.jalvirix.cup_android.models.api

import com.squareup.moshi.JsonClass
import eu.jalvirix.cup_android.api.ApiClient
import timber.log.Timber

@JsonClass(generateAdapter = true)
class AuthInfo (
    val macAddress: String,
    val ssid: String?,
    val password: String?,
    val expirationTs: Long
) {

    override fun equals(other: Any?): Boolean = (this === other) ||
        (other is AuthInfo) && (macAddress == other.macAddress) &&
        (ssid == other.ssid) && (password == other.password) &&
        (expirationTs == other.expirationTs)

    /**
     * Combines the fields with the usual 31 multiplier. A null ssid or password counts as 0, which
     * keeps it consistent with equals.
     */
    override fun hashCode(): Int {
        var result = macAddress.hashCode()
        result = 31 * result + (ssid?.hashCode() ?: 0)
        result = 31 * result + (password?.hashCode() ?: 0)
        result = 31 * result + expirationTs.hashCode()
        return result
    }

    override fun toString(): String = "AuthInfo(macAddress=$macAddress, ssid=$ssid, password=$password, expirationTs=$expirationTs)"

    fun toJson(): String = adapter.toJson(this)

    companion object {
        private val moshi = ApiClient.moshi
        private val adapter = moshi.adapter(AuthInfo::class.java)

        fun getAdapter() = adapter

        // Placeholder with a marker MAC address, null credentials and zero expiry; it logs a
        // warning each time it is built.
        fun createEmpty(): AuthInfo {
            val empty = AuthInfo("< MISSING_VALUE >", null, null, 0)
            Timber.w("emptyObject invoked!: $empty")
            return empty
        }
    }
}
