/*
 * Drives a registration or profile-update form. On creation it loads the country list and the GDPR
 * form in parallel behind a shared loading indicator, then marks every policy choice as undecided.
 * The form fields live in private LiveData that back the overridden properties of
 * UserInfoViewModel, so the base class and the screen read and write the same values.
 * registerOrUpdateUser reads those values and builds either a full registration request or a
 * user-info update, depending on registrationType. It sends the request with the recaptcha token
 * and turns the response code into a dialog or a navigation event.
 */
package eu.jalvirix.cup_android.view_model

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.auth.AnalyticsTracker
import eu.jalvirix.cup_android.api.ApiClient
import eu.jalvirix.cup_android.models.api.user.Gdpr
import eu.jalvirix.cup_android.models.api.user.GdprForm
import eu.jalvirix.cup_android.models.api.user.PolicyChoice
import eu.jalvirix.cup_android.models.api.user.PutUserInfoRequest
import eu.jalvirix.cup_android.models.api.user.RegisterUserRequestData
import eu.jalvirix.cup_android.privacy.isNull
import eu.jalvirix.cup_android.protocol.Screen
import eu.jalvirix.cup_android.repository.UserRepository
import eu.jalvirix.cup_android.ui.LoadingViewManager
import eu.jalvirix.cup_android.ui.RegistrationActivity
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class RegistrationViewModel : UserInfoViewModel() {
    /**
     * Set only once the GDPR form has loaded in init; registerOrUpdateUser reads its version, so
     * that load must finish before a submit.
     */
    private lateinit var gdprForm: GdprForm

    /**
     * Obtained per class and released in onCleared through getOrDrop, so the init load and the
     * submit drive one loading state.
     */
    private val loading: LoadingViewManager = LoadingViewManager.getOrCreate(
        RegistrationViewModel::class.java
    )
    private val nameData: MutableLiveData<String> = MutableLiveData()
    private val surnameData: MutableLiveData<String> = MutableLiveData()
    private val emailData: MutableLiveData<String> = MutableLiveData()
    private val phoneData: MutableLiveData<String> = MutableLiveData()
    // the company is optional: blank until typed, as an emptied field leaves it
    private val companyData: MutableLiveData<String> = MutableLiveData("")
    private val roleIndexData: MutableLiveData<Int> = MutableLiveData()
    private val customRoleData: MutableLiveData<String> = MutableLiveData()
    private val countryData: MutableLiveData<UserInfoViewModel.Country> = MutableLiveData()
    private val gdprFormData: MutableLiveData<GdprForm> = MutableLiveData()
    private val navigationData: MutableLiveData<Pair<Screen,Bundle?>> = MutableLiveData()

    /**
     * Exposed as mutable; after a successful update it receives Pair(Screen.MAIN, null), meaning
     * open the main screen with no arguments.
     */
    val navigation: MutableLiveData<Pair<Screen,Bundle?>>
        get() = navigationData

    val loadingState: LiveData<Boolean> = loading.observeLoading()

    init {
        isFormValid()
        // Starts the country codes as an empty list, so observers see a value before the remote
        // list arrives.
        countryCodesLiveData.postValue(emptyList())
        scope.launch {
            loading.startLoading(LoadingViewManager.LoadingEvent.FetchRegistrationInfoEvent("init"))
            // Countries and GDPR form load concurrently; a null response leaves the country codes
            // at the empty list posted above.
            val remoteCountries: Deferred<Unit> = async {
                val responses = getUserRepository().getCountries()
                if (responses != null) {
                    // An empty country list also clears any selected country, and the codes below
                    // become an empty list.
                    if (responses.isEmpty()) {
                        countryLiveData.postValue(null)
                    }
                    countryCodesLiveData.postValue(listOf(*responses).map { it.isoCode })
                }
            }
            val gdpr: Deferred<GdprForm?> = async { getUserRepository().getGdpr() }
            // Waits for both loads, so the later gdpr.await() returns at once and finishLoading
            // runs only after both finish.
            listOf(remoteCountries, gdpr).awaitAll()
            val form = gdpr.await()
            if (form != null) {
                withContext(Dispatchers.Main) {
                    // Every policy id maps to null, meaning undecided; at submit, null is sent as
                    // false. This runs on the main thread.
                    setPolicyChoices(form.policies.associate { it.id to null as Boolean? }.toMutableMap())
                }
                gdprFormData.postValue(form)
                gdprForm = form
            }
            // Closes the same "init" event opened above, which ends the loading state shown since
            // creation.
            loading.finishLoading(LoadingViewManager.LoadingEvent.FetchRegistrationInfoEvent("init"))
        }
    }

    override fun onCleared() {
        super.onCleared()
        loading.getOrDrop(RegistrationViewModel::class.java)
    }

    fun registerOrUpdateUser(recaptcha: String) {
        // Read before launching, so the callbacks report the email as it was at submit time.
        val userEmail = emailLiveData.value
        val isNormalRegistration = registrationType == RegistrationActivity.RegistrationType.NORMAL

        val lastName = lastNameLiveData.value ?: "???"
        val company = companyLiveData.value
        val isoCode = countryLiveData.value?.isoCode ?: "???"

        // A country without states sends no state code; otherwise the selected state's code is
        // sent, or "???" when none is selected.
        val stateIso = if (statesLiveData.value.isNullOrEmpty()) {
            null
        } else {
            stateLiveData.value?.isoCode ?: "???"
        }

        val roleIndex = roleIndexLiveData.value
        // With five role names, for example, index 4 means the custom role, and the typed text
        // becomes the position.
        val customRoleIndex = UserRepository.getRoleNames().size - 1
        // The last role entry stands for a role typed in by the user
        val position = if (roleIndex == customRoleIndex) {
            customRoleLiveData.value ?: "???"
        } else {
            // A missing role index falls back to the first entry; the position is the second
            // element of the pair at that index.
            UserRepository.getRoleNames().toList()[roleIndex ?: 0].second
        }

        val gdpr =
            Gdpr(gdprForm.version, ApiClient.JsonProvider.getAppName(), ApiClient.JsonProvider.getAppModuleName(),
                 policyChoiceMap.map { PolicyChoice(it.key, it.value ?: false) }
            )

        // Typed as Any because a normal registration sends a RegisterUserRequestData with email
        // and passwords, and any other type sends a PutUserInfoRequest without them.
        val requestData: Any = if (isNormalRegistration) {
            val firstName = firstNameLiveData.value ?: "???"
            val mail = emailLiveData.value ?: "???"
            val prefixText = phonePrefixLiveData.value ?: "???"
            val phoneText = phoneLiveData.value ?: "???"
            // Prefix and number are joined with no separator, so "+44" and "1234" give "+441234".
            val fullPhone = prefixText + phoneText
            val password = passwordLiveData.value ?: ""
            val confirmPassword = confirmPasswordLiveData.value

            RegisterUserRequestData(
                firstName, lastName, mail,
                company, isoCode, stateIso, position, fullPhone, password, confirmPassword ?: "???", gdpr
            )
        } else {
            val prefixValue = phonePrefixLiveData.value
            // When prefixValue.isNull holds, the phone goes out as typed, with no prefix.
            val fullPhone: String = if (prefixValue.isNull) {
                phoneLiveData.value ?: "???"
            } else {
                val prefix = prefixValue ?: "???"
                val phone = phoneLiveData.value
                prefix + (phone ?: "???")
            }
            val firstName = firstNameLiveData.value ?: "???"
            PutUserInfoRequest(
                firstName, lastName, company, isoCode, stateIso, fullPhone, position, gdpr
            )
        }

        scope.launch {
            loading.startLoading(LoadingViewManager.LoadingEvent.DoRegistrationEvent("do_registration"))
            // The last argument tells the repository whether this is a normal registration.
            getUserRepository().registerOrUpdateUser(recaptcha,
                requestData,
                object : ApiClient.NetworkCallback {
                    // Returning true routes every status code, including errors, through
                    // onCode.
                    override fun handleCode(code: Int) = true

                    // 200 means success, 409 means the email is already registered, and any other
                    // code shows a generic failure that includes the code.
                    override fun onCode(code: Int) {
                        when (code) {
                            200 -> {
                                AnalyticsTracker.trackRegistration(userEmail ?: "NA")
                                // A normal registration ends with a success dialog that finishes
                                // the activity; the other types fetch languages and move on to the
                                // main screen.
                                if (registrationType == RegistrationActivity.RegistrationType.NORMAL) {
                                    resolveWithDialog(
                                        R.string.registration_success_title,
                                        R.string.registration_success_desc,
                                        tag = "onRegistrationSuccess") {
                                        it.activity?.finish()
                                    }
                                } else {
                                    // GlobalScope keeps the language fetch running even if this
                                    // view model is cleared right after navigating away.
                                    GlobalScope.launch {
                                        getUserRepository().getLanguages(userEmail ?: "")
                                    }
                                    Timber.d("Registration updated. Go to main")
                                    navigation.postValue(Pair(Screen.MAIN, null))
                                }
                            }
                            409 -> {
                                val message = arrayListOf(
                                    userEmail ?: "???"
                                )
                                // The email fills the description placeholder, and closing the
                                // dialog finishes the activity.
                                resolveWithDialog(
                                    R.string.popup_already_registered_title,
                                    R.string.popup_already_registered_desc,
                                    descriptionArgs = message,
                                    tag = "onRegistrationFail409") {
                                    it.activity?.finish()
                                }
                            }
                            else -> {
                                val message = arrayListOf(code.toString())
                                resolveWithDialog(
                                    R.string.registration_failed_title,
                                    R.string.registration_failed_desc,
                                    descriptionArgs = message,
                                    tag = "onRegistrationFails")
                            }
                        }
                    }

                    // Timeout, offline and general failures go to a new callback from
                    // createNetworkErrorCallback; onOffline does not pass the code on.
                    override fun onTimeout(code: Int?) =
                        createNetworkErrorCallback().onTimeout(code)

                    override fun onOffline(code: Int?) =
                        createNetworkErrorCallback().onOffline()

                    override fun onGeneralException(code: Int?) =
                        createNetworkErrorCallback().onGeneralException(code)

                }, registrationType == RegistrationActivity.RegistrationType.NORMAL)
            // Runs once the repository call returns, which ends the submit's loading state with
            // the same event it started.
            loading.finishLoading(LoadingViewManager.LoadingEvent.DoRegistrationEvent("do_registration"))
        }
    }

    /**
     * Registration always asks the user to accept the policies.
     */
    override fun requiresPolicyAcceptance() = true

    /**
     * These overrides send the base class's field access to the private LiveData declared above.
     */
    override val firstNameLiveData: MutableLiveData<String>
        get() = nameData

    override val lastNameLiveData: MutableLiveData<String>
        get() = surnameData

    override val emailLiveData: MutableLiveData<String>
        get() = emailData

    override val phoneLiveData: MutableLiveData<String>
        get() = phoneData

    override val companyLiveData: MutableLiveData<String>
        get() = companyData

    override val customRoleLiveData: MutableLiveData<String>
        get() = customRoleData

    override val countryLiveData: MutableLiveData<UserInfoViewModel.Country>
        get() = countryData

    override val roleIndexLiveData: MutableLiveData<Int>
        get() = roleIndexData

    /**
     * Warnings go to the debug log only.
     */
    override fun logWarning(string: String) {
        Timber.d(string)
    }

    /**
     * Read-only view of the GDPR form, set once the init load succeeds.
     */
    val gdprFormLiveData: LiveData<GdprForm>
        get() = gdprFormData
}
