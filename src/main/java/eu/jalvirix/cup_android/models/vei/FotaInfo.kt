/*
 * Keeps an optional status and last-update text, both nullable, compared by value.
 */
package eu.jalvirix.cup_android.models.vei

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FotaInfo(val status: String?, val lastUpdate: String?)
