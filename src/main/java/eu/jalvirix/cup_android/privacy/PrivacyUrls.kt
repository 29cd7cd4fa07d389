/*
 * Builds the privacy notice and terms page URLs, passing the language code, by default
 * LocaleHelper.localeTag, as the code query parameter.
 */
package eu.jalvirix.cup_android.privacy

object PrivacyUrls {
    fun privacyNoticeUrl(languageCode: String = LocaleHelper.localeTag): String = "https://www.company.example/pages/Privacy_Notice.html?code=${languageCode}&brand=const_map"

    fun termsUrl(languageCode: String = LocaleHelper.localeTag) = "https://www.company.example/Pages/Terms.html?code=${languageCode}&brand=cup_case"
}
