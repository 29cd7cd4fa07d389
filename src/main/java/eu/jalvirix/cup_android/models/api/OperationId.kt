/*
 * JSON body carrying a single operation id under the key CUPOperationId.
 */
package eu.jalvirix.cup_android.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OperationId(
    @Json(name = "CUPOperationId")
    val operationId: String
)
