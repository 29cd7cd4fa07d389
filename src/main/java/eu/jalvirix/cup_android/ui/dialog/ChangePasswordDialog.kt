/*
 * Bottom-sheet form for changing the account password, with three input fields, a cancel button
 * and a save button. Each field gets a PasswordWatcher whose onValid callback re-runs
 * updateSaveButtonState. That method enables save only when all three containers pass the isNull
 * error check and all three fields hold text. Pressing save reads the three values, hands them to
 * AccountViewModel.changePassword, then dismisses the dialog.
 */
package eu.jalvirix.cup_android.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import com.cnhi.sitemanager.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.privacy.isNull
import eu.jalvirix.cup_android.ui.widgets.PasswordWatcher
import eu.jalvirix.cup_android.view_model.AccountViewModel

class ChangePasswordDialog : ExpandableBottomSheetFragment() {

    companion object {
        /**
         * The empty Bundle matters, because onCreateView wires up its listeners only when
         * arguments is non-null; an instance made without this factory shows an inert form.
         */
        fun newInstance() = ChangePasswordDialog().apply { arguments = Bundle() }
    }


    /**
     * The instance is the one stored for the parent fragment. It resolves to null when either the
     * activity or the parent fragment is missing, and the lazy delegate keeps that first result.
     */
    private val accountViewModel by lazy {
        activity?.let {
            parentFragment?.let {
                ViewModelProvider(it).get(AccountViewModel::class.java)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_change_password_dialog, container, false)
        // Without arguments, the inflated layout is returned with no listeners, and the save
        // button keeps its layout default state.
        if ( arguments == null) return view

        view.findViewById<AppCompatButton>(ViewIds.cancel_button).setOnClickListener {
            dismiss()
        }

        // dismiss() runs even when accountViewModel is null, so in that case the entered values
        // are dropped without any call.
        view.findViewById<AppCompatButton>(ViewIds.save_button).setOnClickListener {
            accountViewModel?.apply {
                val oldPassword = view.findViewById<TextInputEditText>(ViewIds.password).text.toString()
                val password = view.findViewById<TextInputEditText>(ViewIds.new_password).text.toString()
                val passwordRepetition = view.findViewById<TextInputEditText>(ViewIds.repeat_new_password).text.toString()

                changePassword(oldPassword, password, passwordRepetition)
            }
            dismiss()
        }
        view.findViewById<TextInputEditText>(ViewIds.password).addTextChangedListener(
            PasswordWatcher(
                password = view.findViewById<TextInputEditText>(ViewIds.password),
                container = view.findViewById<TextInputLayout>(ViewIds.password_container),
                isConfirmation = false,
                confirmation = null,
                onValid = {
                    updateSaveButtonState(view)
                }
            )
        )
        // This watcher and the repeat-field watcher both pass new_password as password and
        // repeat_new_password as confirmation. They differ only in their container and in
        // isConfirmation.
        view.findViewById<TextInputEditText>(ViewIds.new_password).addTextChangedListener(
            PasswordWatcher(
                password = view.findViewById<TextInputEditText>(ViewIds.new_password),
                container = view.findViewById<TextInputLayout>(ViewIds.new_password_container),
                isConfirmation = false,
                confirmation = view.findViewById<TextInputEditText>(ViewIds.repeat_new_password),
                onValid = {
                    updateSaveButtonState(view)
                }
            )
        )
        view.findViewById<TextInputEditText>(ViewIds.repeat_new_password).addTextChangedListener(
            PasswordWatcher(
                password = view.findViewById<TextInputEditText>(ViewIds.new_password),
                container = view.findViewById<TextInputLayout>(ViewIds.repeat_new_password_container),
                isConfirmation = true,
                confirmation = view.findViewById<TextInputEditText>(ViewIds.repeat_new_password),
                onValid = {
                    updateSaveButtonState(view)
                }
            )
        )
        // Sets the button state before any typing. With all fields empty canSave is false, so save
        // starts disabled.
        updateSaveButtonState(view)

        return view
    }

    /**
     * Example: the old and new passwords are filled but the repeat field is empty. The last
     * isNotEmpty check fails, so canSave is false even if no container shows an error.
     */
    private fun updateSaveButtonState(view: View): Boolean {
        val canSave =
            (view.findViewById<TextInputLayout>(ViewIds.password_container).error.isNull) &&
                    view.findViewById<TextInputEditText>(ViewIds.password).text?.isNotEmpty() == true &&
                    (view.findViewById<TextInputLayout>(ViewIds.new_password_container).error.isNull) &&
                    view.findViewById<TextInputEditText>(ViewIds.new_password).text?.isNotEmpty() == true &&
                    (view.findViewById<TextInputLayout>(ViewIds.repeat_new_password_container).error.isNull) &&
                    view.findViewById<TextInputEditText>(ViewIds.repeat_new_password).text?.isNotEmpty() == true

        view.findViewById<AppCompatButton>(ViewIds.save_button).isEnabled = canSave
        return canSave
    }

    override fun onDestroyView() = super.onDestroyView()
}
