/*
 * Holds the full user profile from the API, with role read from roleCase. It merges edit requests
 * and derives the country and state values shown in the view.
 */
package eu.jalvirix.cup_android.models.api.user

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import eu.jalvirix.cup_android.repository.UserRepository
import eu.jalvirix.cup_android.view_model.UserInfoViewModel

import java.util.Locale

@JsonClass(generateAdapter = true)
data class UserInfoResponse(
    val name: String,
    val surname: String,
    val email: String,
    val company: String? = null,
    val country: String,
    val state: String? = null,
    @Json(name = "roleCase") val role: String,
    val phone: String,
    val gdpr: Gdpr
) {
    /**
     * Email is not taken from the request, so the copy keeps the current one.
     */
    fun applyUpdate(user: PutUserInfoRequest): UserInfoResponse = copy(
        name = user.name,
        surname = user.surname,
        company = user.company,
        country = user.country,
        state = user.state,
        role = user.role,
        phone = user.phone,
        gdpr = user.gdpr
    )

    /**
     * The code is read as an ISO region, so a code like DE is shown by name in the device's
     * default locale.
     */
    fun toCountry(): UserInfoViewModel.Country = UserInfoViewModel.Country(
        name = Locale("", country).displayCountry,
        isoCode = country
    )

    fun findState(): GetStatesResponse? = run {
        state?.let {
            // A code missing from statesByCode gets an empty label, and a null state makes the
            // result null.
            val label = UserRepository.statesByCode[it]?.stateLabel ?: ""
            GetStatesResponse(
                it,
                "",
                label
            )
        }
    }

}
