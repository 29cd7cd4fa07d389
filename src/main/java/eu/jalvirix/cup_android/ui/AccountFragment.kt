/*
 * Account editing screen. It fills its fields from AccountViewModel LiveData and writes edited
 * text back through focus listeners that validate when a field loses focus. The country picker is
 * rebuilt whenever the country list changes, and picking a country stores it and requests that
 * country's states. State, role and password changes open dialog fragments in
 * childFragmentManager. The first access to viewModel also sets the base class's mViewModel, so
 * viewModel must be touched before mViewModel is read.
 */
package eu.jalvirix.cup_android.ui

import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.cnhi.sitemanager.R
import com.mukesh.countrypicker.CountryPicker
import com.mukesh.countrypicker.Country
import com.mukesh.countrypicker.listeners.OnCountryPickerListener
import eu.jalvirix.cup_android.privacy.DialogObserver
import eu.jalvirix.cup_android.privacy.ValidationPatterns
import eu.jalvirix.cup_android.privacy.getAppString
import eu.jalvirix.cup_android.privacy.visible
import eu.jalvirix.cup_android.privacy.gone
import eu.jalvirix.cup_android.repository.UserRepository
import eu.jalvirix.cup_android.ui.dialog.ChangePasswordDialog
import eu.jalvirix.cup_android.ui.dialog.RolesPickerDialogFragment
import eu.jalvirix.cup_android.ui.dialog.StatesPickerDialogFragment
import eu.jalvirix.cup_android.view_model.AccountViewModel
import eu.jalvirix.cup_android.view_model.UserInfoViewModel
import timber.log.Timber
import java.util.regex.Pattern
import kotlin.reflect.KMutableProperty1
import kotlinx.android.synthetic.main.fragment_account.*
import kotlinx.android.synthetic.main.fragment_account.view.*

class AccountFragment : ViewModelFragment<AccountViewModel>() {

    // Stays null until a non-null country list arrives with an activity present; until then,
    // tapping the country does nothing.
    private var countryPicker: CountryPicker? = null

    // The unchecked cast takes the value as a list of Country. If the list or activity is null,
    // countryPicker is reset to null and tapping the country does nothing.
    class CountryListObserver<T>(private val fragment: AccountFragment) : Observer<T> {
        override fun onChanged(value: T) {
            val countries = value as List<Country>?
            Timber.d("countries: $countries")
            val context = fragment.activity
            var picker: CountryPicker? = null
            if (context != null && countries != null) {
                picker = CountryPicker.Builder().with(context)
                    .canSearch(true)
                    .countries(countries)
                    .sortBy(CountryPicker.SORT_BY_NAME)
                    .listener(object : OnCountryPickerListener {
                        override fun onSelectCountry(country: Country) {
                            // The selected country is stored before its states are requested, and
                            // the states observer then shows or hides the state fields.
                            fragment.viewModel.setSelectedCountry(
                                UserInfoViewModel.Country(country.name, country.code)
                            )
                            fragment.viewModel.loadStatesForCountry(country.code)
                        }
                    })
                    .build()
            }
            fragment.countryPicker = picker
        }
    }

    // On focus gain it remembers the field text. On focus loss, text that is empty, shorter than 2
    // characters or not matching the pattern is replaced by the remembered text. Otherwise the
    // trimmed text is written to the property if it differs from the remembered text. Example:
    // "Anna" edited to "Anne" writes "Anne"; "Anna" edited to "Anna " trims to "Anna", which
    // equals the remembered value, so nothing is written.
    inner class FocusValidationListener(
        private val property: KMutableProperty1<AccountViewModel, String?>,
        private val pattern: Pattern? = null
    ) : View.OnFocusChangeListener {
        private var previousValue: String? = null
        private var currentValue: String? = null

        private fun notifyFocusLost(hasFocus: Boolean) {
            if (!hasFocus && previousValue != currentValue)
                property.set(viewModel, currentValue)
        }

        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            // Focus changes on views other than AppCompatEditText are ignored.
            if (view is AppCompatEditText) {
                if (hasFocus)
                    previousValue = view.text.toString()
                if (!hasFocus && (view.text.isNullOrEmpty() || view.text.toString().length < 2 || !matchesPattern(view.text))) {
                    previousValue?.let {
                        view.setText(SpannableStringBuilder(it))
                    }
                } else
                    currentValue = view.text.toString().trim()
                notifyFocusLost(hasFocus)
            }
        }

        /**
         * A null pattern accepts any text, so for the phone field only the empty and length checks
         * apply.
         */
        private fun matchesPattern(editable: Editable?): Boolean {
            return pattern?.matcher(editable)?.matches() ?: true
        }
    }

    // Fetched on first use, and the same instance is stored in mViewModel for the base class and
    // DialogObserver.
    private val viewModel: AccountViewModel by lazy {
        ViewModelProvider(this).get(AccountViewModel::class.java).also {
            mViewModel = it
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with the fragment as lifecycle owner in onCreate. LiveData only delivers once
        // the fragment is started, which is after onCreateView, so the synthetic view fields exist
        // when these callbacks run.
        viewModel.countriesLiveData.observe(this, CountryListObserver(this)
        )
        // A null name leaves the field unchanged, whereas the country, state and role observers
        // clear their fields on null.
        viewModel.firstNameLiveData.observe(this, Observer { newValue ->
            newValue?.let {
                name_value.text = SpannableStringBuilder(newValue)
            }
        })
        viewModel.lastNameLiveData.observe(this, Observer { newValue ->
            newValue?.let {
                surname_value.text = SpannableStringBuilder(newValue)
            }
        })
        viewModel.countryLiveData.observe(this, Observer { newValue ->
            country_value.text = newValue?.name
        })
        viewModel.emailLiveData.observe(this, Observer { newValue ->
            email_value.setText(newValue)
        })
        viewModel.phoneLiveData.observe(this, Observer { newValue ->
            newValue?.let {
                phone_value.text = SpannableStringBuilder(newValue)
            }
        })

        viewModel.stateLiveData.observe(this, Observer { newValue ->
            state_value.text = newValue?.let { SpannableStringBuilder(it.stateLabel) }
        })
        // The index selects an entry of roleNames in iteration order, and its first value (the
        // string resource id) gives the label. An index outside the entries throws.
        viewModel.roleIndexLiveData.observe(this, Observer { newValue ->
            role_value.text =
                newValue?.let { getAppString(UserRepository.getRoleNames().toList()[it].first) }

            // When selectRole returns true the custom role fields are shown; otherwise they are
            // hidden and their text is cleared, so no stale custom role stays on screen.
            if (viewModel.selectRole(newValue)) {
                custom_role_value.visible()
                custom_role_label.visible()
            } else {
                custom_role_value.gone()
                custom_role_label.gone()
                custom_role_value.text = null
            }
        })

        viewModel.companyLiveData.observe(this, Observer { newValue ->
            newValue?.let {
                company_value.text = SpannableStringBuilder(newValue)
            }
        })
        viewModel.customRoleLiveData.observe(this, Observer { newValue ->
            newValue?.let {
                custom_role_value.text = SpannableStringBuilder(newValue)
            }
        })
        // Reads mViewModel, which is safe here only because viewModel was already accessed above.
        mViewModel.dialogLiveData.observe(
            this,
            DialogObserver(mViewModel, this, childFragmentManager)
        )
        // The state row is hidden when the chosen country has no states, whether the list is null
        // or empty.
        viewModel.statesLiveData.observe(this, Observer {
            Timber.d("states: $it")
            if (it.isNullOrEmpty()) {
                state_label.gone()
                state_value.gone()
            } else {
                state_label.visible()
                state_value.visible()
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Listeners are attached through view.* on the freshly inflated view because the
        // fragment's own view is not set until onCreateView returns.
        val view = inflater.inflate(R.layout.fragment_account, container, false)
        val pattern = ValidationPatterns.nameTextPattern

        val nameFocusListener: View.OnFocusChangeListener = FocusValidationListener(
            AccountViewModel::newName,
            pattern
        )
        view.name_value.onFocusChangeListener = nameFocusListener

        val surnameFocusListener: View.OnFocusChangeListener = FocusValidationListener(
            AccountViewModel::newSurname,
            pattern
        )
        view.surname_value.onFocusChangeListener = surnameFocusListener

        val companyFocusListener: View.OnFocusChangeListener = FocusValidationListener(
            AccountViewModel::newCompany,
            pattern
        )
        view.company_value.onFocusChangeListener = companyFocusListener

        val customRoleListener: View.OnFocusChangeListener = FocusValidationListener(
            AccountViewModel::newCustomRole,
            pattern
        )
        view.custom_role_value.onFocusChangeListener = customRoleListener

        // No pattern is passed, so phone input is checked only for being empty or too short.
        val phoneFocusListener: View.OnFocusChangeListener = FocusValidationListener(
            AccountViewModel::newPhone
        )
        view.phone_value.onFocusChangeListener = phoneFocusListener

        view.country_value.setOnClickListener {
            countryPicker?.showDialog(activity)
        }
        view.state_value.setOnClickListener {
            // Passes a copy of the currently loaded states, or an empty list if none are loaded
            // yet.
            StatesPickerDialogFragment.newInstance(
                StatesPickerDialogFragment.CameFrom.EDIT_ACCOUNT,
                viewModel.statesLiveData.value?.let {
                    ArrayList(it)
                } ?: ArrayList()
            ).show(childFragmentManager, "TAG.StatesPickerDialogFragment")
        }
        view.role_value.setOnClickListener {
            RolesPickerDialogFragment.newInstance(RolesPickerDialogFragment.CameFrom.EDIT_ACCOUNT)
                .show(childFragmentManager, "TAG.RolesPickerDialogFragment")
        }
        view.change_password.setOnClickListener {
            ChangePasswordDialog.newInstance().show(
                childFragmentManager,
                "TAG.ChangePasswordDialogFragment"
            )
        }

        // add ':' char to labels
        val labelsToDecorate = arrayOf(
            view.email_label,
            view.name_label,
            view.surname_label,
            view.country_label,
            view.state_label,
            view.phone_label,
            view.role_label,
            view.custom_role_label,
            view.company_label
        )
        // Each onCreateView inflates fresh labels, so exactly one colon is appended per label even
        // when the view is recreated.
        labelsToDecorate.forEach {
            it.text = "${it.text}:"
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Reports the account title resource to the listener, if there is one, each time the
        // fragment resumes.
        getListener()?.onRequest(R.string.menu_account)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reports this fragment to the listener, if there is one, once its view exists.
        getListener()?.onFragmentAttached(this)
    }

    companion object
}
