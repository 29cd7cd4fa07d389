package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.JsonClass

/**
 * GetLanguagesResponse contains the isoCode of the language,
 * and its label.
 */
@JsonClass(generateAdapter = true)
data class GetLanguagesResponse(
        val isoCode: String,
        val languageLabel: String)
