/*
 * Property reference to AccountViewModel.newCustomRole; get and set cast the receiver to
 * AccountViewModel and the value to String, so other types throw ClassCastException.
 */
package eu.jalvirix.cup_android.ui

import eu.jalvirix.cup_android.view_model.AccountViewModel
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object NewCustomRoleProperty : MutablePropertyReference1Impl(
    AccountViewModel::class.java,
    "newCustomRole",
    "getNewCustomRole()Ljava/lang/String;",
    0
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as AccountViewModel).newCustomRole = value as String
    }

    override fun get(receiver: Any?): Any? = (receiver as AccountViewModel).newCustomRole
}
