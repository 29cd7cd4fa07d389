/*
 * Validates password or confirmation input after each change: empty input clears the error, input
 * with a space is wiped, and other input is checked for strength on the password field or for a
 * match on the confirmation field. The result sets the TextInputLayout error, toggles the optional
 * view, and posts the accepted text or null to liveData. A valid password re-triggers the
 * confirmation field's watchers so its match is checked again.
 */
package eu.jalvirix.cup_android.ui.widgets

import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.MutableLiveData
import com.cnhi.sitemanager.R
import com.google.android.material.textfield.TextInputLayout
import eu.jalvirix.cup_android.privacy.ValidationPatterns
import eu.jalvirix.cup_android.privacy.getAppString
import eu.jalvirix.cup_android.privacy.isNotNull
import eu.jalvirix.cup_android.privacy.isNull
import eu.jalvirix.cup_android.privacy.show

class PasswordWatcher(
    private val liveData: MutableLiveData<String>? = null,
    private val container: TextInputLayout,
    private val view: View? = null,
    private val password: AppCompatEditText,
    private val confirmation: AppCompatEditText?,
    private val isConfirmation: Boolean,
    private val onValid: (() -> Unit)? = null
) : TextWatcher {

    override fun afterTextChanged(editable: Editable?) {
        when {
            // Empty input clears the error, hides the view and posts null, so no old value stays.
            editable.toString().isEmpty() -> {
                container.error = null
                view?.show(false)
                liveData?.postValue(null)
            }
            // A space wipes the whole field and the return skips onValid; the cleared text
            // re-enters this method as empty input if this watcher is attached to that edit text.
            editable.toString().contains(" ") -> {
                container.editText?.text = SpannableStringBuilder("")
                return
            }
            editable != null -> {
                val error = editable.toString().let { newText ->
                    when {
                        !isConfirmation && !isStrongPassword(newText) -> getAppString(
                            R.string.validation_error_password_too_weak
                        )
                        isConfirmation && !passwordsMatch() -> getAppString(
                            R.string.validation_error_passwords_not_matching
                        )
                        else -> null
                    }
                }
                when {
                    liveData.isNotNull && error.isNull -> {
                        liveData?.postValue(editable.toString())
                        if (!isConfirmation && confirmation.isNotNull) {
                            // Reassigning the same text fires the confirmation's watchers, which
                            // rechecks its match against the new password.
                            confirmation!!.text = SpannableStringBuilder(confirmation.text)
                        }
                    }
                    liveData.isNotNull && error.isNotNull -> liveData?.postValue(null)
                }
                // Without liveData the view stays hidden and only the container error reflects the
                // result.
                view?.show(liveData.isNotNull && error.isNotNull)
                container.error = error
            }
        }
        // Runs after every input without spaces, whether valid or not.
        onValid?.invoke()
    }

    /**
     * Compares the password field with the confirmation field, whichever of the two this watcher
     * is attached to.
     */
    private fun passwordsMatch() =
        password.text.toString() == confirmation?.text.toString()

    private fun isStrongPassword(value: String) =
        ValidationPatterns.passwordPattern.matcher(value).matches()

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
