/*
 * Pairing status reply: a required status plus optional error text and auth info string, both null
 * when their keys are absent.
 */
package eu.jalvirix.cup_android.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import eu.jalvirix.cup_android.protocol.pairing.PairingStatus

@JsonClass(generateAdapter = true)
data class PairingProcess(
    @Json(name = "Status")
    val status: PairingStatus,
    @Json(name = "ErrorDescription")
    val errorDescription: String? = null,
    @Json(name = "AuthInfo")
    val authInfo: String? = null
)
