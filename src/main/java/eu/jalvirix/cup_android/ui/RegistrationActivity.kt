/*
 * Runs the sign-up screen in one of three modes: a full registration, completing an account for a
 * known email, or completing one from prefilled partial user data. Each input field gets a text
 * watcher that validates the text and posts it into the view model's LiveData, or posts null when
 * it is invalid. The view model drives the screen back through observers that enable the submit
 * button, fill the state, role and country fields, render the GDPR policy form and navigate away.
 * The registration type must be stored before the mode-specific prefill runs, and the watchers are
 * attached before it, so prefilled text goes through the same validation as typed text.
 */
package eu.jalvirix.cup_android.ui

import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.cnhi.sitemanager.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mukesh.countrypicker.CountryPicker
import com.mukesh.countrypicker.Country
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.api.ApiClient
import eu.jalvirix.cup_android.auth.RecaptchaVerifier
import eu.jalvirix.cup_android.models.api.user.GetStatesResponse
import eu.jalvirix.cup_android.models.api.user.UserInfoPartial
import eu.jalvirix.cup_android.privacy.DialogObserver
import eu.jalvirix.cup_android.privacy.GdprFormBuilder
import eu.jalvirix.cup_android.privacy.ValidationPatterns
import eu.jalvirix.cup_android.privacy.getAppString
import eu.jalvirix.cup_android.privacy.goTo
import eu.jalvirix.cup_android.privacy.isNull
import eu.jalvirix.cup_android.privacy.isNumeric
import eu.jalvirix.cup_android.privacy.isPhoneNumber
import eu.jalvirix.cup_android.privacy.isValidEmail
import eu.jalvirix.cup_android.privacy.gone
import eu.jalvirix.cup_android.privacy.visible
import eu.jalvirix.cup_android.privacy.show
import eu.jalvirix.cup_android.protocol.Screen
import eu.jalvirix.cup_android.repository.UserRepository
import eu.jalvirix.cup_android.ui.dialog.RolesPickerDialogFragment
import eu.jalvirix.cup_android.ui.dialog.StatesPickerDialogFragment
import eu.jalvirix.cup_android.ui.widgets.CupButton
import eu.jalvirix.cup_android.ui.widgets.PasswordWatcher
import eu.jalvirix.cup_android.view_model.RegistrationViewModel
import eu.jalvirix.cup_android.view_model.UserInfoViewModel
import timber.log.Timber
import java.util.Locale

class RegistrationActivity : BaseActivity<RegistrationViewModel>() {

    /**
     * First access also hands the view model to the base class (mViewModel); that first
     * access is the registration type assignment in onCreate.
     */
    private val viewModel: RegistrationViewModel by lazy { ViewModelProvider(this).get(RegistrationViewModel::class.java).also { mViewModel = it } }

    /**
     * Parsed from the PARTIAL_INFO extras and used to prefill the fields. The state observer sets
     * it back to null once a non-null state is shown, so its state code is only applied to the
     * first states list that arrives.
     */
    private var partialInfo: UserInfoPartial? = null
    /**
     * Stays null until countryCodesLiveData delivers a list, so taps on the country field do
     * nothing before then.
     */
    private var countryPicker: CountryPicker? = null

    /**
     * NORMAL is the fallback when no type is passed. The other two types hide the password fields,
     * skip the reCAPTCHA step and send the back action to the welcome screen.
     */
    enum class RegistrationType { NORMAL, EMAIL_ONLY, PARTIAL_INFO }

    /**
     * The enum names themselves are the string keys read from the ACTIVITY_PARAMS bundle.
     */
    enum class ExtraKey { EMAIL, PARTIAL_JSON }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        val extras = intent?.extras
        // All launch parameters sit in a nested bundle under ACTIVITY_PARAMS, not directly in the
        // intent extras.
        val activityParams = extras?.getBundle("ACTIVITY_PARAMS")

        // This is the first access of the lazy viewModel, which also sets mViewModel in the base
        // class. The safe cast turns a missing value or one of another type into NORMAL.
        viewModel.registrationType = activityParams?.getSerializable("REGISTRATION_TYPE") as? RegistrationType
                ?: RegistrationType.NORMAL

        // showDialog is only reached once countryPicker has been built from the loaded country
        // list.
        findViewById<TextInputEditText>(ViewIds.country).setOnClickListener {
            countryPicker?.showDialog(this@RegistrationActivity)
        }

        setupStatusBar()
        addEmailValidation()
        setupStateField()

        // Attach Listeners
        findViewById<TextInputEditText>(ViewIds.name).addTextChangedListener(ValidatingTextWatcher(viewModel.firstNameLiveData, findViewById(ViewIds.name_container), 2, 64))
        // The four fields use fixed limits: name, surname and custom role need 2 to 64 characters.
        // Company has minLength 0, so an empty company counts as valid and is posted as an empty
        // string.
        findViewById<TextInputEditText>(ViewIds.surname).addTextChangedListener(ValidatingTextWatcher(viewModel.lastNameLiveData, findViewById(ViewIds.surname_container), 2, 64))
        findViewById<TextInputEditText>(ViewIds.company).addTextChangedListener(ValidatingTextWatcher(viewModel.companyLiveData, findViewById(ViewIds.company_container), 0, 64))
        findViewById<TextInputEditText>(ViewIds.custom_role).addTextChangedListener(ValidatingTextWatcher(viewModel.customRoleLiveData, findViewById(ViewIds.custom_role_container), 2, 64))
        // Both password watchers get the same pair of password and confirmation fields. Only
        // isConfirmation, the spacer view and the target LiveData differ between the two.
        findViewById<TextInputEditText>(ViewIds.password).addTextChangedListener(
                PasswordWatcher(
                        liveData = viewModel.passwordLiveData,
                        container = findViewById(ViewIds.password_container),
                        view = findViewById(ViewIds.input_fields_spacer_1),
                        password = findViewById(ViewIds.password),
                        confirmation = findViewById(ViewIds.password_repeat),
                        isConfirmation = false
                )
        )
        findViewById<TextInputEditText>(ViewIds.password_repeat).addTextChangedListener(
                PasswordWatcher(
                        liveData = viewModel.confirmPasswordLiveData,
                        container = findViewById(ViewIds.password_repeat_container),
                        view = findViewById(ViewIds.input_fields_spacer_2),
                        password = findViewById(ViewIds.password),
                        confirmation = findViewById(ViewIds.password_repeat),
                        isConfirmation = true
                )
        )

        // Setup Custom Fields
        setupRoleField()
        // The prefix field only reformats its own text and reports it to phonePrefixLiveData.
        // Phone validation is attached later, per mode, because the validator it uses depends on
        // the registration type.
        setupPrefixField()

        // Observers are registered before the mode-specific block, so values posted during
        // prefill, such as the country from restoreCountry, reach them.
        observeViewModel()

        // Any value other than the two completion types, which in practice means NORMAL, falls to
        // the else branch.
        when (viewModel.registrationType) {
            RegistrationType.EMAIL_ONLY -> {
                // A missing email is logged and replaced with an empty string, so the screen still
                // opens.
                val email = activityParams?.getString(ExtraKey.EMAIL.name) ?: run {
                    Timber.w("Email cannot be null")
                    ""
                }
                // The email field is hidden in this mode, so its watcher never runs. The value is
                // therefore set directly on the LiveData, synchronously because onCreate runs on
                // the main thread.
                viewModel.emailLiveData.value = email
                findViewById<TextInputLayout>(ViewIds.email_container).gone()
                findViewById<TextInputLayout>(ViewIds.password_container).gone()
                findViewById<TextInputLayout>(ViewIds.password_repeat_container).gone()
                findViewById<TextView>(ViewIds.subtitle).text = getAppString(R.string.complete_account_label, email)

                findViewById<Toolbar>(ViewIds.toolbar)?.title = getAppString(R.string.complete_account_title)
                // Without a known phone number, only a numeric check is applied to the phone
                // field.
                attachPhoneValidation(usePhoneFormat = false)
            }
            RegistrationType.PARTIAL_INFO -> {
                val partialInfoJson = activityParams?.getString(ExtraKey.PARTIAL_JSON.name) ?: run {
                    Timber.w("UserInfoPartial cannot be null")
                    ""
                }
                // The partial user data arrives as a JSON string and is decoded with the shared
                // Moshi instance from ApiClient.
                val jsonAdapter = ApiClient.moshi.adapter(UserInfoPartial::class.java)
                partialInfo = jsonAdapter.fromJson(partialInfoJson)

                // Each setText fires the watcher already attached to that field, so the prefilled
                // values are validated and posted like typed input.
                findViewById<TextInputEditText>(ViewIds.company).setText(partialInfo?.company)
                findViewById<TextInputEditText>(ViewIds.surname).setText(partialInfo?.surname)
                findViewById<TextInputEditText>(ViewIds.name).setText(partialInfo?.name)
                findViewById<TextInputEditText>(ViewIds.email).setText(partialInfo?.email)

                // The ISO code is turned into a country name for the default locale, for example
                // "DE" gives "Germany" in an English locale. This goes through the same path as a
                // picker selection, which also requests that country's states.
                partialInfo?.country?.let { isoCode ->
                    val countryName = Locale("", isoCode).displayCountry
                    onCountrySelectedByIso(UserInfoViewModel.Country(countryName, isoCode))
                }
                // With a known phone number, the prefix field is hidden and the stricter
                // isPhoneNumber check replaces the numeric one. The watcher is attached before
                // setText, so the prefilled number is validated at once.
                partialInfo?.phone?.let {
                    findViewById<TextInputLayout>(ViewIds.prefix_container).gone()
                    attachPhoneValidation(usePhoneFormat = true)
                    findViewById<TextInputEditText>(ViewIds.phone).setText(it)
                } ?: attachPhoneValidation(usePhoneFormat = false)

                findViewById<TextInputLayout>(ViewIds.password_container).gone()
                findViewById<TextInputLayout>(ViewIds.password_repeat_container).gone()
                // "???" fills the subtitle's format argument when the partial data has no email.
                findViewById<TextView>(ViewIds.subtitle).text = getAppString(R.string.complete_account_label, partialInfo?.email ?: "???")

                findViewById<Toolbar>(ViewIds.toolbar)?.title = getAppString(R.string.complete_account_title)
            }
            else -> {
                findViewById<TextView>(ViewIds.subtitle).text = getAppString(R.string.register_label)

                findViewById<Toolbar>(ViewIds.toolbar)?.title = getAppString(R.string.register_title)
                attachPhoneValidation(usePhoneFormat = false)
            }
        }


        // The toolbar becomes the action bar here, and its navigation icon goes through
        // onBackPressed, so the mode-specific back handling also applies.
        setSupportActionBar(findViewById(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // In a NORMAL registration, the view model is only called after reCAPTCHA returns a
        // non-null key, so a null key leaves the form as it is. The completion modes skip
        // verification and pass an empty key.
        findViewById<CupButton>(ViewIds.do_registration).setOnClickListener {
            if (viewModel.registrationType == RegistrationType.NORMAL) {
                RecaptchaVerifier.verifyRecaptcha(this) { recaptchaKey: String? ->
                    if (recaptchaKey != null) {
                        viewModel.registerOrUpdateUser(recaptchaKey)
                    }
                }
            } else {
                viewModel.registerOrUpdateUser("")
            }
        }
    }

    /**
     * The back key is handled on key-up and routed to onBackPressed, so the hardware key behaves
     * like the toolbar arrow.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Picker selections and prefilled ISO codes come in as different Country types. Both are
     * reduced to a name and a code and handled by restoreCountry.
     */
    private fun onCountrySelected(selectedCountry: Country) {
        val countryName = selectedCountry.name
        val isoCode = selectedCountry.code
        restoreCountry(countryName, isoCode)
    }

    private fun onCountrySelectedByIso(country: UserInfoViewModel.Country) {
        val countryName = country.name
        val isoCode = country.isoCode
        restoreCountry(countryName, isoCode)
    }

    /**
     * Shows the name, posts the country to the view model and asks for that country's states. The
     * result comes back through the getStates() observer, which shows or hides the state field.
     */
    private fun restoreCountry(countryName: String, isoCode: String) {
        findViewById<TextInputEditText>(ViewIds.country).text = SpannableStringBuilder(
                countryName
        )

        viewModel.countryLiveData.postValue(UserInfoViewModel.Country(countryName, isoCode))
        viewModel.getStatesForCountry(isoCode)
    }

    /**
     * Posts the trimmed-to-rules text to liveData when valid, or null when not, and mirrors the
     * message on the container. minLength 0 marks an optional field.
     */
    inner class ValidatingTextWatcher(
            private val liveData: MutableLiveData<String>,
            private val container: TextInputLayout,
            private val minLength: Int,
            private val maxLength: Int
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        private fun matchesAllowedChars(input: String): Boolean {
            return ValidationPatterns.nameTextPattern.matcher(input).matches()
        }

        override fun afterTextChanged(obj: Editable?) {
            // validate
            // A leading space clears the whole field. The resulting empty text re-enters this
            // watcher and is checked as empty below.
            if (obj.toString().startsWith(" ")) {
                // Writing to the container's edit text re-enters this watcher with empty text, and
                // that second pass posts the result, so this pass returns without posting
                // anything.
                container.editText?.text = SpannableStringBuilder("")
                return
            }
            // The checks run in a fixed order and the first match wins. For example, name "A" with
            // limits 2 and 64 is not empty and not over 64, but 1 is under 2, so it gets the
            // too-short error. A 70-character value gets the too-long error before its characters
            // are checked.
            var error: String? = null
            obj?.let { text ->

                when {
                    text.toString().isEmpty() && minLength > 0 -> getAppString(R.string.validation_error_field_required)
                    text.toString().length > maxLength -> getAppString(R.string.validation_error_too_long, maxLength.toString())
                    text.toString().length < minLength -> getAppString(R.string.validation_error_too_short, minLength.toString())
                    // Only reachable when minLength is 0: an empty optional field skips the
                    // character-pattern check and counts as valid.
                    text.toString().isEmpty() -> null
                    !matchesAllowedChars(text.toString()) -> getAppString(R.string.validation_error_invalid_chars)
                    else -> null
                }?.also { error = it }
                // postValue delivers the value later on the main thread, so observers such as
                // formValidity see the change after this call returns.
                liveData.postValue(if (error.isNull) text.toString() else null)
                container.error = error
            }
        }
    }

    /**
     * Clearing the translucent flag and letting the window draw the system bar background are both
     * needed for statusBarColor to take effect.
     */
    private fun setupStatusBar() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
    }

    /**
     * Follows the same contract as ValidatingTextWatcher: the address is posted when valid, null
     * otherwise, and the message is shown on email_container.
     */
    private fun addEmailValidation() {
        findViewById<TextInputEditText>(ViewIds.email).addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(obj: Editable?) {
                        var error: String? = null
                        // As with the other fields, an empty email shows the required message and
                        // posts null.
                        if (obj != null && obj.isEmpty()) {
                            error = getAppString(R.string.validation_error_field_required)
                        }
                        // Runs only when the field is not empty. A non-empty value that fails
                        // isValidEmail gets the invalid-email message.
                        if (error.isNull && !obj.toString().isValidEmail()) {
                            error = getAppString(R.string.validation_error_invalid_email)
                        }
                        findViewById<TextInputLayout>(ViewIds.email_container).error = error
                        viewModel.emailLiveData.postValue(
                                if (error.isNull) obj.toString() else null
                        )
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                                   after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int,
                                               count: Int) {
                    }
                }
        )
    }

    /**
     * On focus, an empty or unprefixed prefix field gets a "+" with the cursor placed after it. On
     * losing focus, a lone "+" is cleared, so a field the user left untouched ends up empty.
     */
    private fun setupPrefixField() {
        findViewById<TextInputEditText>(ViewIds.prefix).setOnFocusChangeListener { view, focus ->
            if (!findViewById<TextInputEditText>(ViewIds.prefix).text.toString()
                            .startsWith("+") && focus
            ) {
                findViewById<TextInputEditText>(ViewIds.prefix).text =
                        SpannableStringBuilder("+")
                Selection.setSelection(
                        findViewById<TextInputEditText>(ViewIds.prefix).text,
                        1
                )
            } else
                if (!focus) {
                    if (findViewById<TextInputEditText>(ViewIds.prefix).text.toString() == "+") {
                        findViewById<TextInputEditText>(ViewIds.prefix).text = null
                    }
                }
        }
        // Normalizes the prefix to a "+" followed by at most three characters. Each rewrite sets
        // the text again and re-enters this watcher, and the branches return early, so only the
        // final, unchanged pass reaches phonePrefixLiveData.
        findViewById<TextInputEditText>(ViewIds.prefix).addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(obj: Editable?) {

                        // Empty text skips all rewriting and is posted as it is.
                        val new = if (obj != null && obj.isNotEmpty()) obj else null

                        new?.let {
                            // This is the length before the rewrite. Adding "+" shifts the cursor
                            // by one, for example typing "39" gives "+39" with the cursor at 3.
                            val position = (findViewById<TextInputEditText>(
                                    ViewIds.prefix
                            ).text as SpannableStringBuilder).length
                            // The text has no "+" at all, so one is prepended. The re-entered pass
                            // then sees a leading "+" and only applies the length limit.
                            if (!it.toString().startsWith("+") && !it.toString().contains("+")) {
                                findViewById<TextInputEditText>(
                                        ViewIds.prefix
                                ).text =
                                        SpannableStringBuilder(
                                                "+$it"
                                        )
                                Selection.setSelection(
                                        findViewById<TextInputEditText>(
                                                ViewIds.prefix
                                        ).text,
                                        position + 1
                                )
                                return
                            } else
                                if (it.toString().length > 1 && it[0] != '+' &&
                                        it.toString().contains("+")
                                ) {
                                    // A "+" somewhere other than at the start: the text is cut
                                    // from the "+" onward to at most four characters. For example,
                                    // "3+49" gives plusPos 1, 4 - 1 = 3 is below 4, so limit is 3
                                    // and the field becomes "+49".
                                    val plusPos = it.indexOf('+')
                                    val limit = if (it.length - plusPos < 4) it.length - plusPos else 4
                                    val cut = it.subSequence(range = plusPos until plusPos + limit).toString()
                                    findViewById<TextInputEditText>(
                                            ViewIds.prefix
                                    ).text =
                                            SpannableStringBuilder(
                                                    cut
                                            )
                                    Selection.setSelection(
                                            findViewById<TextInputEditText>(
                                                    ViewIds.prefix
                                            ).text,
                                            cut.length
                                    )
                                    return
                                } else
                                    if (it.toString().length > 4) {
                                        findViewById<TextInputEditText>(
                                                ViewIds.prefix
                                        ).text =
                                                SpannableStringBuilder(
                                                        it.subSequence(0 until 4).toString()
                                                )
                                        Selection.setSelection(
                                                findViewById<TextInputEditText>(
                                                        ViewIds.prefix
                                                ).text,
                                                4
                                        )
                                        return
                                    }
                        }
                        viewModel.phonePrefixLiveData.postValue(obj.toString())
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                }
        )
    }

    /**
     * Opens the roles dialog tagged as coming from registration. The displayed role is updated
     * through roleIndexLiveData, not here.
     */
    private fun setupRoleField() {
        findViewById<TextInputEditText>(ViewIds.role).setOnClickListener {
            RolesPickerDialogFragment.newInstance(RolesPickerDialogFragment.CameFrom.REGISTRATION).show(
                    supportFragmentManager,
                    "TAG.RolesPickerDialogFragment"
            )
        }
    }

    /**
     * The dialog gets a copy of the states loaded so far, or an empty list if none have arrived,
     * so later loads do not change a dialog that is already open.
     */
    private fun setupStateField() {
        findViewById<TextInputEditText>(ViewIds.state).setOnClickListener {
            StatesPickerDialogFragment.newInstance(
                    StatesPickerDialogFragment.CameFrom.REGISTRATION,
                    ArrayList(viewModel.getStates().value ?: emptyList())
            ).show(
                    supportFragmentManager,
                    "TAG.StatesPickerDialogFragment"
            )
        }
    }

    private fun observeViewModel() {
        viewModel.dialogLiveData.observe(this, DialogObserver(viewModel, this, supportFragmentManager))
        // Showing a non-null state also clears partialInfo, so later states lists no longer
        // reapply the prefilled state code. A null state only empties the field.
        viewModel.stateLiveData.observe(
                this,
                Observer {
                    findViewById<TextInputEditText>(ViewIds.state).text =
                            if (it != null) {
                                partialInfo = null
                                SpannableStringBuilder(it.stateLabel)
                            } else {
                                null
                            }
                }
        )
        // The last index in getRoleNames() shows the custom-role field. For example, with five
        // role names, index 4 shows it. Any other index hides the field and clears its text, which
        // makes the custom-role watcher post null with a required error.
        viewModel.roleIndexLiveData.observe(
                this,
                Observer {
                    findViewById<TextInputEditText>(ViewIds.role).text =
                            it?.also { role ->
                                if (role == UserRepository.getRoleNames().size - 1) {
                                    findViewById<TextInputLayout>(ViewIds.custom_role_container).visible()
                                } else {
                                    findViewById<TextInputLayout>(ViewIds.custom_role_container).gone()
                                    findViewById<TextInputEditText>(ViewIds.custom_role).text =
                                            null
                                }
                            }?.let { role ->
                                SpannableStringBuilder(getAppString(UserRepository.getRoleNames().toList()[role].first))
                            }
                }
        )

        // A null or empty states list hides the state field and posts a null state, so a state
        // chosen for the previous country does not stay behind.
        viewModel.getStates().observe(
                this,
                Observer { states ->
                    if (states != null && states.isNotEmpty()) {
                        findViewById<TextInputLayout>(ViewIds.state_container).visible()
                        // Only while partialInfo is set, the prefilled state code is turned into a
                        // state entry. Its label comes from UserRepository.statesByCode, with
                        // an empty label for an unknown code.
                        partialInfo?.apply {
                            viewModel.stateLiveData.postValue(
                                    state?.let { code ->
                                        GetStatesResponse(
                                                code,
                                                "",
                                                UserRepository.statesByCode[code]?.stateLabel ?: ""
                                        )
                                    }
                            )
                        }
                    } else {
                        findViewById<TextInputLayout>(ViewIds.state_container).gone()
                        viewModel.stateLiveData.postValue(null)
                    }
                }
        )

        // Rebuilds the picker on every delivery, as a searchable list sorted by name that routes a
        // choice to onCountrySelected. Null data shows a toast, keeps the picker null and disables
        // the country container.
        viewModel.countryCodesLiveData.observe(
                this,
                Observer { data ->
                    Timber.i("countries: $data")
                    countryPicker = data?.let {
                        val builder = CountryPicker.Builder()
                        builder.with(this)
                        builder.canSearch(true)
                        builder.countries(data)
                        builder.sortBy(CountryPicker.SORT_BY_NAME)
                        builder.listener { selectedCountry: Country ->
                            onCountrySelected(selectedCountry)
                        }
                        builder.build()
                    } ?: run {
                        Toast.makeText(
                                this,
                                "An error occurred fetching countries",
                                Toast.LENGTH_SHORT
                        ).show()
                        null
                    }
                    if (countryPicker.isNull) {
                        findViewById<TextInputLayout>(ViewIds.country_container).apply { isEnabled = false }
                    }
                }
        )

        // Anything other than true, including null, keeps the submit button disabled.
        viewModel.formValidity().observe(
                this,
                Observer { ready ->
                    findViewById<CupButton>(ViewIds.do_registration).apply {
                        isEnabled = ready == true
                    }
                }
        )
        // The loading view is shown only when the value is exactly true.
        viewModel.loadingState.observe(
                this,
                Observer { loading ->
                    findViewById<View>(ViewIds.loading).apply { show(loading == true) }
                }
        )
        viewModel.gdprFormLiveData.observe(
                this,
                Observer { policiesForm ->
                    policiesForm?.run {
                        var form = this
                        // When the first policy is named "Policy0", only two policies are
                        // rendered: that first one with its name blanked, plus the last one. For
                        // example, [Policy0, A, B, C] becomes ["", C]. Other forms are rendered
                        // unchanged.
                        if (form.policies.getOrNull(0)?.name == "Policy0") {
                            form = copy(
                                    policies = form.policies
                                                    .subList(0, 1)
                                                    .map { it.copy(name = "") } +
                                    form.policies.subList(
                                            form.policies.size - 1,
                                            form.policies.size
                                    )
                            )
                        }
                        // Each toggle in the rendered form is logged and forwarded by name to
                        // setPolicyChoice, which records the choice in the view model.
                        GdprFormBuilder.renderForm(
                                form,
                                findViewById<LinearLayout>(ViewIds.registration_gdpr_form),
                                debugAllowLeaveRequired = true
                        ) { policyName, isAccepted ->
                            Timber.i("User has clicked: $policyName - $isAccepted")
                            viewModel.setPolicyChoice(policyName, isAccepted)
                        }
                    }
                }
        )

        // Each navigation value is a screen and its parameters. The boolean passed to goTo is true
        // exactly when the parameters are null.
        viewModel.navigation.observe(
                this,
                Observer {
                    it?.also { (screen, params) ->
                        goTo(screen, it.second.isNull, params)
                    }
                }
        )
    }

    /**
     * In the two completion modes, back leaves for the welcome screen through goTo with true,
     * instead of returning to the previous screen in the back stack.
     */
    override fun onBackPressed() {
        if (viewModel.registrationType != RegistrationType.NORMAL) {
            goTo(Screen.WELCOME, true)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The validator is chosen when the watcher is attached and stays fixed for it. onCreate
     * attaches exactly one phone watcher per mode.
     */
    private fun attachPhoneValidation(usePhoneFormat: Boolean) {
        findViewById<TextInputEditText>(ViewIds.phone).addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(obj: Editable?) {
                        val validate: (String) -> Boolean =
                                { if (usePhoneFormat) isPhoneNumber(it) else isNumeric(it) }
                        var error: String? = null
                        // An empty phone shows the required message. Otherwise the value is posted
                        // only when it passes the validator chosen by usePhoneFormat.
                        if (obj != null && obj.isEmpty()) {
                            error = getAppString(R.string.validation_error_field_required)
                        }
                        // Runs only when the field is not empty. A value rejected by the chosen
                        // validator gets the invalid-phone message and null is posted instead of
                        // the text.
                        if (error.isNull && !validate(obj.toString())) {
                            error = getAppString(R.string.validation_error_invalid_phone_number)
                        }
                        findViewById<TextInputLayout>(ViewIds.phone_container).error = error
                        viewModel.phoneLiveData.postValue(
                                if (error.isNull) obj.toString() else null
                        )
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                }
        )
    }
}
