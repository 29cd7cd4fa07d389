/*
 * Fragment extension properties for the account form's fields; each read calls requireView() and
 * searches it by id, so nothing is cached, and reading one before the fragment's view exists or
 * after it is destroyed throws IllegalStateException.
 */
package kotlinx.android.synthetic.main.fragment_account

import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import eu.jalvirix.cup_android.ViewIds

/**
 * The views of layout fragment_account, under the names AccountFragment imports (a lookup each in
 * the fragment's view).
 */
val Fragment.name_value: AppCompatEditText get() = requireView().findViewById(ViewIds.name_value)
val Fragment.surname_value: AppCompatEditText get() = requireView().findViewById(ViewIds.surname_value)
val Fragment.company_value: AppCompatEditText get() = requireView().findViewById(ViewIds.company_value)
val Fragment.custom_role_value: AppCompatEditText get() = requireView().findViewById(ViewIds.custom_role_value)
val Fragment.phone_value: AppCompatEditText get() = requireView().findViewById(ViewIds.phone_value)
/**
 * Email, country, state and role are plain TextViews: AccountViewModel only shows the email and
 * sets the other three through setSelectedCountry, updateStates and selectRole.
 */
val Fragment.email_value: TextView get() = requireView().findViewById(ViewIds.email_value)
val Fragment.country_value: TextView get() = requireView().findViewById(ViewIds.country_value)
val Fragment.state_value: TextView get() = requireView().findViewById(ViewIds.state_value)
val Fragment.role_value: TextView get() = requireView().findViewById(ViewIds.role_value)
val Fragment.state_label: TextView get() = requireView().findViewById(ViewIds.state_label)
val Fragment.custom_role_label: TextView get() = requireView().findViewById(ViewIds.custom_role_label)
