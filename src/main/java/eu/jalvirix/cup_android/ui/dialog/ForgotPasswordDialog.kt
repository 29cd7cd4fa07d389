/*
 * Bottom-sheet form that requests a password reset for an email address. Typing in the email field
 * sets or clears the container's validation error and recomputes whether the reset button is
 * enabled. Pressing reset first runs a reCAPTCHA check through RecaptchaVerifier. Only a non-null
 * token leads to WelcomeViewModel.forgotPassword, called with the token and the email.
 */
package eu.jalvirix.cup_android.ui.dialog

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import com.cnhi.sitemanager.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.auth.RecaptchaVerifier
import eu.jalvirix.cup_android.privacy.getAppString
import eu.jalvirix.cup_android.privacy.isNull
import eu.jalvirix.cup_android.privacy.isValidEmail
import eu.jalvirix.cup_android.view_model.WelcomeViewModel

class ForgotPasswordDialog : ExpandableBottomSheetFragment() {

    companion object {
        fun newInstance() = ForgotPasswordDialog().apply { arguments = Bundle() }
    }


    /**
     * Scoped to the activity rather than a parent fragment, and null when the fragment has no
     * activity.
     */
    private val welcomeViewModel by lazy {
        activity?.let {
            ViewModelProvider(it).get(WelcomeViewModel::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_forgot_password_dialog, container, false)
        // newInstance always sets arguments. Without them no listeners are attached, though the
        // reset button state is still computed below.
        if (arguments != null) {

            view.findViewById<AppCompatButton>(ViewIds.reset_password_button).setOnClickListener {
                activity?.let {
                    // dismissAllowingStateLoss is used because the callback can arrive after the
                    // activity has saved its state, where plain dismiss() would throw. It runs
                    // whether or not a token came back.
                    RecaptchaVerifier.verifyRecaptcha(it) {token ->
                        if (token != null) {
                            welcomeViewModel?.apply {
                                val email = view.findViewById<TextInputEditText>(ViewIds.email).text.toString()
                                forgotPassword(token, email)
                            }
                        }
                        dismissAllowingStateLoss()
                    }
                }
            }

            view.findViewById<TextInputEditText>(ViewIds.email).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Any non-empty text that isValidEmail rejects gets the invalid-email message as
                // the container error.
                override fun afterTextChanged(editable: Editable?) {
                    // Minimize the errors while the user is writing. If the length == 0, do not show warning.
                    view.findViewById<TextInputLayout>(ViewIds.email_container).error =
                        if (editable.toString().isEmpty() || editable.toString().isValidEmail()) null else getAppString(R.string.validation_error_invalid_email)
                    updateResetButtonState(view)
                }
            })
        }

        updateResetButtonState(view)

        return view
    }

    /**
     * Example: an empty field has no error but fails isNotEmpty, so the button is disabled; an
     * address that passes isValidEmail enables it.
     */
    private fun updateResetButtonState(view: View) {
        view.findViewById<AppCompatButton>(ViewIds.reset_password_button)?.isEnabled =
            (view.findViewById<TextInputLayout>(ViewIds.email_container).error.isNull) &&
                    (view.findViewById<TextInputEditText>(ViewIds.email).text.toString().isNotEmpty())
    }

    override fun onDestroyView() = super.onDestroyView()
}
