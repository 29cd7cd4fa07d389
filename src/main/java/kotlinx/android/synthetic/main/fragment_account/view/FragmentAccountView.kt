/*
 * The same lookups as the Fragment properties of the account layout, but on any View, so they also
 * work on a view that is not yet the fragment's own, such as one just inflated. Called on the
 * layout's root, findViewById searches it and all its descendants; called on another view, it
 * finds only what lies below that view. This set also reaches the change-password control and the
 * field labels.
 */
package kotlinx.android.synthetic.main.fragment_account.view

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import eu.jalvirix.cup_android.ViewIds

/**
 * The views of layout fragment_account inside a view, under the names AccountFragment imports (a
 * lookup each).
 */
val View.name_value: AppCompatEditText get() = findViewById(ViewIds.name_value)
val View.surname_value: AppCompatEditText get() = findViewById(ViewIds.surname_value)
val View.company_value: AppCompatEditText get() = findViewById(ViewIds.company_value)
val View.custom_role_value: AppCompatEditText get() = findViewById(ViewIds.custom_role_value)
val View.phone_value: AppCompatEditText get() = findViewById(ViewIds.phone_value)
val View.country_value: TextView get() = findViewById(ViewIds.country_value)
val View.state_value: TextView get() = findViewById(ViewIds.state_value)
val View.role_value: TextView get() = findViewById(ViewIds.role_value)
/**
 * Typed as a plain View, so only View members such as click listeners are reachable through it.
 */
val View.change_password: View get() = findViewById(ViewIds.change_password)
val View.email_label: TextView get() = findViewById(ViewIds.email_label)
val View.name_label: TextView get() = findViewById(ViewIds.name_label)
val View.surname_label: TextView get() = findViewById(ViewIds.surname_label)
val View.country_label: TextView get() = findViewById(ViewIds.country_label)
val View.state_label: TextView get() = findViewById(ViewIds.state_label)
val View.phone_label: TextView get() = findViewById(ViewIds.phone_label)
val View.role_label: TextView get() = findViewById(ViewIds.role_label)
val View.custom_role_label: TextView get() = findViewById(ViewIds.custom_role_label)
val View.company_label: TextView get() = findViewById(ViewIds.company_label)
