/*
 * Holds a country's ISO code and display label, read from JSON.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GetCountriesResponse(
        val isoCode: String,
        val countryLabel: String)
