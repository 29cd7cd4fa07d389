package eu.jalvirix.cup_android.models.api.user

import b.f.a.JsonClass

/**
 * Property names double as JSON keys, and both are required.
 */
@JsonClass(generateAdapter = true)
data class GetCountriesResponse(
        val isoCode: String,
        val countryLabel: String)
