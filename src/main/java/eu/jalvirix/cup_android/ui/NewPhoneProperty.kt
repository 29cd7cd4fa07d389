/*
 * Property reference to AccountViewModel.newPhone; get and set cast the receiver to
 * AccountViewModel and the value to String, so other types throw ClassCastException.
 */
package eu.jalvirix.cup_android.ui

import eu.jalvirix.cup_android.view_model.AccountViewModel
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object NewPhoneProperty : MutablePropertyReference1Impl(
    AccountViewModel::class.java,
    "newPhone",
    "getNewPhone()Ljava/lang/String;",
    0
) {
    override fun set(receiver: Any?, value: Any?) {
        (receiver as AccountViewModel).newPhone = value as String
    }

    override fun get(receiver: Any?): Any? = (receiver as AccountViewModel).newPhone
}
