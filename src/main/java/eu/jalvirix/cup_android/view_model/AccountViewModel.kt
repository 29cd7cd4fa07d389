package eu.jalvirix.cup_android.view_model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.api.Resource
import eu.jalvirix.cup_android.models.api.user.GetStatesResponse
import eu.jalvirix.cup_android.models.api.user.PutChangePasswordRequest
import eu.jalvirix.cup_android.models.api.user.PutUserInfoRequest
import eu.jalvirix.cup_android.models.api.user.UserInfoResponse
import eu.jalvirix.cup_android.ui.LoadingViewManager
import eu.jalvirix.cup_android.ui.LoadingViewManager.LoadingEvent.UpdateUserInfoEvent
import kotlinx.coroutines.launch

/**
 * The account screen's model: shows the signed-in user in the fields of UserInfoViewModel (the
 * same meaning as in registration: city = company, stateIndex = role, postcode = custom role),
 * saves each edit at once (PUT /logged-user/userinfo) and changes the password
 * (PUT /logged-user/changepsw).
 */
class AccountViewModel : UserInfoViewModel() {

    /** The countries for the picker. */
    val countriesLiveData = MutableLiveData<List<com.mukesh.countrypicker.Country>?>()

    /** The main screen shows this manager's loading view while an edit is saved. */
    private val loading = LoadingViewManager.getOrCreate(MainViewModel::class.java)

    private val userObserver = Observer<UserInfoResponse?> { user -> user?.let { showUser(it) } }

    var newName: String?
        get() = firstNameLiveData.value
        set(value) = save { it.copy(name = value ?: it.name) }

    var newSurname: String?
        get() = lastNameLiveData.value
        set(value) = save { it.copy(surname = value ?: it.surname) }

    var newCompany: String?
        get() = cityLiveData.value
        set(value) = save { it.copy(company = value) }

    var newCustomRole: String?
        get() = postcodeLiveData.value
        set(value) = save { it.copy(role = value ?: it.role) }

    var newPhone: String?
        get() = phoneLiveData.value
        set(value) = save { it.copy(phone = value ?: it.phone) }

    init {
        getUserRepository().loggedUserLiveData.observeForever(userObserver)
        scope.launch {
            countriesLiveData.value = getUserRepository().getCountries()?.map { com.mukesh.countrypicker.Country(it.isoCode, it.countryLabel) }
        }
    }

    override fun onCleared() {
        super.onCleared()
        getUserRepository().loggedUserLiveData.removeObserver(userObserver)
    }

    private fun showUser(user: UserInfoResponse) {
        firstNameLiveData.value = user.name
        lastNameLiveData.value = user.surname
        emailLiveData.value = user.email
        cityLiveData.value = user.company
        phoneLiveData.value = user.phone
        countryLiveData.value = user.toViewModel()
        stateLiveData.value = user.findStatesResponse()
        getStatesForCountry(user.country, clear = false)
        // A role that is none of the listed names is a custom one, shown under the last option.
        val roleIndex = getUserRepository().getRoleNames().values.indexOf(user.role)
        postcodeLiveData.value = if (roleIndex < 0) user.role else null
        stateIndexLiveData.value = if (roleIndex < 0) getUserRepository().getRoleNames().size - 1 else roleIndex
    }

    /** Sends the signed-in user with one change; the repository then posts the user as saved. */
    private fun save(change: (PutUserInfoRequest) -> PutUserInfoRequest) {
        val user = getUserRepository().getCachedUserInfo() ?: return
        scope.launch {
            loading.startLoading(UpdateUserInfoEvent("account"))
            val result = getUserRepository().updateUserInfo(change(PutUserInfoRequest.fromUserInfo(user)))
            loading.finishLoading(UpdateUserInfoEvent("account"))
            if (result is Resource.Failure) {
                resolveWithDialog(R.string.request_failed_title, R.string.request_failed_desc,
                    descriptionArgs = arrayListOf(result.message ?: ""), tag = "onUpdateUserInfoFailed")
            }
        }
    }

    fun setSelectedCountry(country: Country) {
        countryLiveData.value = country
        save { it.copy(country = country.isoCode, state = null) }
    }

    fun loadStatesForCountry(iso: String) = getStatesForCountry(iso)

    fun updateStates(state: GetStatesResponse?) = save { it.copy(state = state?.isoCode) }

    /**
     * Takes the role at the given index when it differs from the current one (the last option, a
     * custom role, is saved once its text is typed); tells whether the index is the custom one.
     */
    fun selectRole(index: Int?): Boolean {
        if (index != null && index != stateIndexLiveData.value) {
            stateIndexLiveData.value = index
            if (isLastOption(index)) scope.launch { getUserRepository().setCustomRole() }
            else save { it.copy(role = getUserRepository().getRoleNames().toList()[index].second) }
        }
        return isLastOption(index)
    }

    fun changePassword(oldPassword: String, password: String, repeatPassword: String) = scope.launch {
        val code = getUserRepository().changePassword(PutChangePasswordRequest(oldPassword, password, repeatPassword))?.code()
        if (code == 200) {
            resolveWithDialog(R.string.change_password, R.string.change_password_success_desc, tag = "onChangePasswordSuccess")
        } else {
            resolveWithDialog(R.string.request_failed_title, R.string.request_failed_desc,
                descriptionArgs = arrayListOf(code?.toString() ?: "-"), tag = "onChangePasswordFailed")
        }
    }

    /** The account screen does not ask for the policies again. */
    override fun requiresPolicyAcceptance() = false
}
