/*
 * Drives Welcome's forgot-password sheet twice against Backend. The known account must end in the
 * success dialog with its reset recorded, and the unknown one must end in the not-exist dialog.
 * Each round first checks that email validation gates the reset button and shows an error on the
 * field's container.
 */
package eu.jalvirix.cup_android.ui

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.startStandIns
import eu.jalvirix.cup_android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.backend.Backend

/** A3: Welcome's forgot_password → ForgotPasswordDialog → reCAPTCHA → POST user/forgotpswrequest. */
@RunWith(RobolectricTestRunner::class)
class ForgotPasswordTest {
    @Test
    fun resetIsAskedOnlyForAValidEmailAndAnswersByAccount() {
        startStandIns()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val fragments = welcome.supportFragmentManager

        // Each call reopens the sheet from the forgot_password link, and its outcome is judged
        // only by which tagged result dialog appears; that dialog is then dismissed.
        fun request(email: String, resultTag: String) {
            welcome.findViewById<View>(ViewIds.forgot_password).performClick()
            waitFor { fragments.findFragmentByTag("TAG.ForgotPasswordDialogFragment")?.view != null }
            val sheet = fragments.findFragmentByTag("TAG.ForgotPasswordDialogFragment")!!.requireView()
            val reset = sheet.findViewById<View>(ViewIds.reset_password_button)
            // tech@example must count as invalid, leaving reset disabled with an error set. The
            // full address typed next must enable it again.
            sheet.findViewById<EditText>(ViewIds.email).setText("tech@example")
            assertFalse(reset.isEnabled)
            assertNotNull(sheet.findViewById<TextInputLayout>(ViewIds.email_container).error)
            sheet.findViewById<EditText>(ViewIds.email).setText(email)
            assertTrue(reset.isEnabled)
            reset.performClick()
            waitFor { fragments.findFragmentByTag(resultTag) != null }
            ((fragments.findFragmentByTag(resultTag) as DialogFragment).dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }

        request("tech@example.com", "onForgotPswSuccess")
        // Exactly one reset is recorded for the known account, with the value eng, so the request
        // was sent once.
        assertEquals(listOf("eng"), Backend.user("tech@example.com")!!.passwordResets)
        request("nobody@example.com", "onForgotNotExistException")
    }
}
