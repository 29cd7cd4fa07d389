/*
 * Holds a pairing operation id, serialized as cupOperationId, and an optional stop description
 * defaulting to null.
 */
package eu.jalvirix.cup_android.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StopPairingProcess(
    @Json(name = "cupOperationId")
    val operationId: String,
    val stopDescription: String? = null
)
