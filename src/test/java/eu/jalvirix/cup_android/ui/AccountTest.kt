/*
 * One long scenario on the account screen, reached through Main's navigation drawer and checked
 * against the stored profile in Backend. It signs in, preloads the user info, then edits the name,
 * picks a country and changes the password twice. Every step shares the same activity and account
 * fragment, so order matters: the first password attempt assumes the seed password still stands.
 * Each server round trip is awaited by polling Backend or the fragment manager rather than by a
 * fixed delay.
 */
package eu.jalvirix.cup_android.ui

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.navigation.NavigationView
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.await
import eu.jalvirix.cup_android.models.api.user.UserInfoResponse
import eu.jalvirix.cup_android.repository.UserRepository
import eu.jalvirix.cup_android.signIn
import eu.jalvirix.cup_android.startStandIns
import eu.jalvirix.cup_android.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.backend.Backend

/** A9: the account screen from Main's drawer: edits saved with PUT /logged-user/userinfo, the country picker, change password. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Test
    fun editsAreSavedAndThePasswordChangedOnlyWithTheOldOne() {
        startStandIns()
        signIn("tech@example.com")
        await { UserRepository.getUserInfo() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(ViewIds.nav_view).menu.performIdentifierAction(ViewIds.nav_account, 0)
        // Waiting for the seeded name Anna shows that the profile has been fetched and bound
        // before anything is edited.
        waitFor { main.findViewById<EditText>(ViewIds.name_value)?.text?.toString() == "Anna" }
        // The account fragment is the first child of the nav host, and its child fragment manager
        // hosts the password dialogs looked up below.
        val account = main.supportFragmentManager.findFragmentById(ViewIds.nav_host_fragment)!!.childFragmentManager.fragments.first()
        assertEquals("tech@example.com", main.findViewById<TextView>(ViewIds.email_value).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(ViewIds.state_value).visibility)

        // an edit is saved when the field loses focus, and the server gives it back
        val name = main.findViewById<EditText>(ViewIds.name_value)
        // Focus is requested before the text changes, so that moving focus to the surname field
        // afterwards is a real loss of focus on the name field.
        name.requestFocus(); name.setText("Ada")
        main.findViewById<View>(ViewIds.surname_value).requestFocus()
        waitFor { Backend.user("tech@example.com")!!.profile["name"] == "Ada" }
        // Reading the name back through getUserInfo checks the full round trip and not only the
        // Backend record. The pair's first element holds the response and is cast to
        // UserInfoResponse.
        assertEquals("Ada", (await { UserRepository.getUserInfo() }!!.first as UserInfoResponse).name)

        // a country without states hides the state row
        main.findViewById<View>(ViewIds.country_value).performClick()
        val countries = ShadowAlertDialog.getLatestAlertDialog()
        // Germany is located by its label among the dialog's items, so the check does not depend
        // on the list's order.
        shadowOf(countries).clickOnItem(shadowOf(countries).items.indexOf("Germany"))
        waitFor { main.findViewById<View>(ViewIds.state_value).visibility == View.GONE }
        // The country is stored as the code DE, and the profile must then hold no state entry at
        // all, which matches the hidden row.
        waitFor { Backend.user("tech@example.com")!!.profile["country"] == "DE" }
        assertEquals(null, Backend.user("tech@example.com")!!.profile["state"])

        // Opens the change-password dialog, enters the given old password and the same new
        // password twice, then saves. It waits for the result dialog tagged resultTag and
        // dismisses it with its positive button, so the next call can open a fresh dialog.
        fun changePassword(old: String, resultTag: String) {
            main.findViewById<View>(ViewIds.change_password).performClick()
            waitFor { account.childFragmentManager.findFragmentByTag("TAG.ChangePasswordDialogFragment")?.view != null }
            account.childFragmentManager.findFragmentByTag("TAG.ChangePasswordDialogFragment")!!.requireView().apply {
                findViewById<EditText>(ViewIds.password).setText(old)
                findViewById<EditText>(ViewIds.new_password).setText("New#pass1")
                findViewById<EditText>(ViewIds.repeat_new_password).setText("New#pass1")
                findViewById<View>(ViewIds.save_button).performClick()
            }
            waitFor { account.childFragmentManager.findFragmentByTag(resultTag) != null }
            ((account.childFragmentManager.findFragmentByTag(resultTag) as DialogFragment).dialog as AlertDialog)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // A wrong old password must leave the seed password Tech#pass1 in place, and only the
        // right one replaces it with New#pass1. That is why the failing attempt has to run first.
        changePassword("Wrong#pass1", "onChangePasswordFailed")
        assertEquals("Tech#pass1", Backend.user("tech@example.com")!!.password)
        changePassword("Tech#pass1", "onChangePasswordSuccess")
        assertEquals("New#pass1", Backend.user("tech@example.com")!!.password)
    }
}
