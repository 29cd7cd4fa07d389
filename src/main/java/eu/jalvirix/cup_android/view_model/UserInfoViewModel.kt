package eu.jalvirix.cup_android.view_model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import eu.jalvirix.cup_android.models.api.user.GetStatesResponse
import eu.jalvirix.cup_android.privacy.isNotNull
import eu.jalvirix.cup_android.privacy.isNull
import eu.jalvirix.cup_android.repository.UserRepository
import eu.jalvirix.cup_android.ui.RegistrationActivity
import kotlinx.coroutines.launch

abstract class UserInfoViewModel : BaseViewModel() {

    private val userRepository: UserRepository = UserRepository

    val statesLiveData: MutableLiveData<List<GetStatesResponse>> = MutableLiveData()
    open val stateLiveData: MutableLiveData<GetStatesResponse> = MutableLiveData()
    val countryCodesLiveData: MutableLiveData<List<String>> = MutableLiveData()
    open val firstNameLiveData: MutableLiveData<String> = MutableLiveData()
    open val lastNameLiveData: MutableLiveData<String> = MutableLiveData()
    open val emailLiveData: MutableLiveData<String> = MutableLiveData()
    val phonePrefixLiveData: MutableLiveData<String> = MutableLiveData()
    open val companyLiveData: MutableLiveData<String> = MutableLiveData()
    open val countryLiveData: MutableLiveData<Country> = MutableLiveData()
    open val roleIndexLiveData: MutableLiveData<Int> = MutableLiveData()
    open val customRoleLiveData: MutableLiveData<String> = MutableLiveData()
    open val phoneLiveData: MutableLiveData<String> = MutableLiveData()
    val passwordLiveData: MutableLiveData<String> = MutableLiveData()
    val confirmPasswordLiveData: MutableLiveData<String> = MutableLiveData()

    /**
     * setPolicyChoices uses this directly, so formValidity must have been called first or
     * the access throws.
     */
    private lateinit var validationMediator: MediatorLiveData<Boolean>

    /**
     * Must be set before any source emits, because isFormValid reads it on every change.
     */
    lateinit var registrationType: RegistrationActivity.RegistrationType

    lateinit var policyChoiceMap: MutableMap<Int, Boolean?>
    private val policyLiveDataMap = mutableMapOf<Int, MutableLiveData<Boolean?>>()
    private val policyLiveDataList = mutableListOf<MutableLiveData<Boolean?>>()

    /**
     * Returns the form validation live data, creating it on first call.
     *
     * @return live data that is true while the form is valid
     */
    fun formValidity(): MutableLiveData<Boolean> {
        // Later calls return the same mediator, so each source is added only once.
        if (::validationMediator.isInitialized) return validationMediator

        val result = MediatorLiveData<Boolean>()
        // Any field change recomputes validity of the whole form, not just that field.
        result.addSource(stateLiveData) { result.postValue(isFormValid()) }
        result.addSource(countryLiveData) { result.postValue(isFormValid()) }
        result.addSource(emailLiveData) { result.postValue(isFormValid()) }
        result.addSource(lastNameLiveData) { result.postValue(isFormValid()) }
        result.addSource(firstNameLiveData) { result.postValue(isFormValid()) }
        result.addSource(phonePrefixLiveData) { result.postValue(isFormValid()) }
        result.addSource(companyLiveData) { result.postValue(isFormValid()) }
        result.addSource(phoneLiveData) { result.postValue(isFormValid()) }
        result.addSource(passwordLiveData) { result.postValue(isFormValid()) }
        result.addSource(confirmPasswordLiveData) { result.postValue(isFormValid()) }
        result.addSource(roleIndexLiveData) { result.postValue(isFormValid()) }
        result.addSource(customRoleLiveData) { result.postValue(isFormValid()) }

        // Starts false so observers see an invalid form before any field has changed.
        result.value = false

        validationMediator = result
        return result
    }

    /**
     * Returns the states of the selected country.
     *
     * @return the mutable live data
     */
    fun getStates(): MutableLiveData<List<GetStatesResponse>> {
        return statesLiveData
    }

    /**
     * Gets user repository.
     *
     * @return the user repository
     */
    protected fun getUserRepository(): UserRepository {
        return userRepository
    }

    /**
     * Is form valid boolean.
     *
     * @return the boolean
     */
    protected fun isFormValid(): Boolean {
        // The prefix is optional for PARTIAL_INFO, and the matching non-empty password pair is
        // required only for NORMAL. When the last role option is chosen, the custom role is checked
        // instead of the role index. For example, with 4 role names, index 3 needs a custom role.
        return emailLiveData.value.isNotNull &&
                lastNameLiveData.value.isNotNull &&
                firstNameLiveData.value.isNotNull &&
                countryLiveData.value.isNotNull &&
                hasNoStates(statesLiveData.value) &&
                (registrationType == RegistrationActivity.RegistrationType.PARTIAL_INFO || phonePrefixLiveData.value.isNotNull) &&
                companyLiveData.value.isNotNull &&
                (if (roleIndexLiveData.value == userRepository.getRoleNames().size - 1) customRoleLiveData else roleIndexLiveData).value.isNotNull &&
                phoneLiveData.value.isNotNull &&
                (registrationType != RegistrationActivity.RegistrationType.NORMAL || (!passwordLiveData.value.isNullOrEmpty() && !confirmPasswordLiveData.value.isNullOrEmpty() && passwordLiveData.value == confirmPasswordLiveData.value)) &&
                (!requiresPolicyAcceptance() || allPoliciesAccepted())
    }

    // A state is only required when the selected country has states
    private fun hasNoStates(states: List<GetStatesResponse>?): Boolean {
        return states == null || states.isEmpty() || stateLiveData.value.isNotNull
    }

    private fun allPoliciesAccepted(): Boolean {
        // No choices before the privacy form has loaded (or when it failed to load): not accepted.
        if (!::policyChoiceMap.isInitialized) return false
        for ((_, choice) in policyChoiceMap) {
            // A policy left null counts as not accepted, the same as false. An empty map counts as
            // all accepted.
            if (choice.isNull || choice == false) return false
        }

        return true
    }

    /**
     * Sets policy choices.
     *
     * @param map the map
     */
    fun setPolicyChoices(map: MutableMap<Int, Boolean?>) {
        // Each policy gets its own live data, starting at null, so toggling any one of them
        // triggers revalidation.
        policyChoiceMap = map

        for ((k, _) in policyChoiceMap) {
            val newLiveData = MutableLiveData<Boolean?>(null)

            policyLiveDataMap[k] = newLiveData
            validationMediator.addSource(newLiveData) { validationMediator.postValue(isFormValid()) }

            policyLiveDataList.add(newLiveData)
        }
    }

    /**
     * Sets policy choice.
     *
     * @param policyId   the policy id
     * @param isChecked  the is checked
     */
    fun setPolicyChoice(policyId: Int, isChecked: Boolean) {
        // The map is updated before posting, so isFormValid sees the new choice when the posted
        // value arrives. An id not passed to setPolicyChoices is stored but triggers no
        // revalidation.
        policyChoiceMap[policyId] = isChecked

        policyLiveDataMap[policyId]?.postValue(isChecked)
    }

    /**
     * With clear false the current state selection is kept. A null response leaves both live data
     * unchanged.
     */
    fun getStatesForCountry(iso: String, clear: Boolean = true) = scope.launch {
        val response = userRepository.getStatesForCountry(iso)

        response?.let {
            statesLiveData.postValue(listOf(*it))

            if (clear) stateLiveData.postValue(null)
        }
    }

    /**
     * Checks whether the given index, or the current one when null, is the last option.
     */
    fun isLastOption(index: Int?): Boolean {
        // A null index falls back to the current selection. The result is false when neither is
        // set. For example, with 5 role names only index 4 is last.
        val value = index ?: roleIndexLiveData.value
        val size = userRepository.getRoleNames().size
        return value != null && value == size - 1
    }

    /**
     * Requires policy acceptance boolean.
     *
     * @return the boolean
     */
    abstract fun requiresPolicyAcceptance(): Boolean

    class Country(
        val name: String,
        val isoCode: String
    ) {
        override fun equals(other: Any?): Boolean {
            // Equal by name and isoCode. hashCode uses the same two fields, so equal countries
            // hash alike.
            return this === other || other is Country && (name == other.name && isoCode == other.isoCode)
        }

        override fun hashCode(): Int {
            return 31 * name.hashCode() + isoCode.hashCode()
        }

        override fun toString(): String {
            return "Country(name=$name, isoCode=$isoCode)"
        }
    }

}
