/*
 * Maps the device's current language to a language-region tag from a fixed table, and converts dp
 * values to pixels using a context's display metrics.
 */
package eu.jalvirix.cup_android.privacy

import android.content.Context
import android.util.TypedValue
import eu.jalvirix.cup_android.CupApp

class LocaleHelper {

    companion object {
        /*
        * ISO 639-1 ↔ ISO 3166
        */
        private val localeMap: Map<String, String> = mapOf(
                "en" to "en-GB",
                "it" to "it-IT",
                "fr" to "fr-FR",
                "pt" to "pt-PT",
                "pl" to "pl-PL",
                "de" to "de-DE",
                "ro" to "ro-RO",
                "nl" to "nl-NL",
                "bg" to "bg-BG",
                "es" to "es-ES",
                "da" to "da-DK",
                "fi" to "fi-FI",
                "nb" to "nb-NO",
                "sv" to "sv-SE"
        ).withDefault { "en-GB" }

        /**
         * Converts density-independent pixels (dp) to pixels, using the display metrics
         * of the given context.
         */
        fun dpToPx(
            dp: Float,
            context: Context = CupApp.instance.context
        ): Float {
            val resources = context.resources
            // For dp units, applyDimension multiplies by the display density, so 16dp at a density
            // of 2.0 gives 32 pixels.
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                resources.displayMetrics
            )
        }

        val localeTag: String
            get() {
                val resources = CupApp.instance.getResources()
                val config = resources.configuration
                // A locale string such as "pt_BR" splits to "pt", so the region is dropped and the
                // table gives "pt-PT".
                val languageCode = config.getLocaleCompat().toString().split("_").firstOrNull() ?: "en"
                return localeMap.getValue(languageCode)
            }
    }
}
